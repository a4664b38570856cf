/*
 * Error cell for input that ended while more was expected. It is anchored to the last token for
 * the base class, but containsPos, getStart and getEnd all use the eof offset, so the cell matches
 * only that one position. When suggest is set, completion goes through this class's own collector
 * override.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

public class UnexpectedEofCell extends AbstractTokensCell {
  protected String whatIsExpected;
  protected int eof;
  protected boolean suggest;

  public UnexpectedEofCell(final List<Word> tokens, int eof, Context ctx, CommandType type, BaseField category, final String whatIsExpected, boolean suggest, KeyWordBundle.Data data) {
    // Both token indices are set to the last token's index. With an empty token list that index is
    // -1.
    super(tokens, ListSequence.fromList(tokens).count() - 1, ListSequence.fromList(tokens).count() - 1, ctx, type, category, data);
    this.whatIsExpected = whatIsExpected;
    this.eof = eof;
    this.suggest = suggest;
  }

  public boolean containsPos(int pos) {
    return pos == this.eof;
  }

  public String getDebugDescription() {
    return "<" + this.whatIsExpected + ">";
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    if (this.suggest) {
      // Dynamic dispatch sends this call to the two-argument override below, which passes 15 as
      // max.
      return getSuggestions(pos, 15).getSuggestItems();
    }
    return super.getSuggestions(pos, force);
  }

  AbstractTokensCell.SuggestCollector getSuggestions(int pos, int max) {
    AbstractTokensCell.SuggestCollector suggestsCollector = super.getSuggestions(pos, max);
    // Suggestion parameters are prepared from the field before the collector is filled. Candidates
    // are then added with pos as both the start and the end offset.
    initSuggestParams(this.field);

    this.getSuggestions(suggestsCollector, pos, pos, -1, -1, -2, pos);

    return suggestsCollector;
  }

  public int getType() {
    return 3;
  }

  public boolean isError() {
    return true;
  }

  public int getEnd() {
    return this.eof;
  }

  public int getStart() {
    return this.eof;
  }

  public String getText() {
    return this.whatIsExpected;
  }
}
