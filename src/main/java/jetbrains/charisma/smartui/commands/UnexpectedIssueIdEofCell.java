/*
 * End-of-input error cell for a missing issue id, offering AnyIssueIdCell completions at the eof
 * position.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

public class UnexpectedIssueIdEofCell extends UnexpectedEofCell {
  public UnexpectedIssueIdEofCell(List<Word> tokens, int eof, Context ctx, CommandType type, BaseField category, String whatIsExpected, boolean suggest, KeyWordBundle.Data data) {
    super(tokens, eof, ctx, type, category, whatIsExpected, suggest, data);
  }

  /**
   * Stores just the context, ignoring the type and category.
   */
  public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
    this.ctx = ctx;
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    if (!(this.suggest) && !(force)) {
      return SuggestItem.EMPTY;
    }
    // With no tokens to match, the lookup gets a null token list, -1 indices, pos as both offsets,
    // a zero match and no typed text.
    return AnyIssueIdCell.getSuggestions(null, -1, -1, this.ctx, pos, pos, 0, 15, "");
  }
}
