/*
 * Unexpected-token cell for a place where an issue id was expected; its completions come from
 * AnyIssueIdCell.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

public class UnexpectedIssueIdCell extends UnexpectedCell {
  public UnexpectedIssueIdCell(List<Word> tokens, int tokenNum, Context ctx, CommandType type, BaseField category, String description, boolean suggest, KeyWordBundle.Data data) {
    super(tokens, tokenNum, ctx, type, category, description, suggest, data);
  }

  /**
   * Keeps only the context; the command type and category arguments are ignored.
   */
  public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
    this.ctx = ctx;
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    if (!(this.suggest) && !(force)) {
      return SuggestItem.EMPTY;
    }
    // Returns no items unless suggest or force is set. Otherwise it passes the covered token
    // range, the offsets and match at pos, a cap of 15, and the text from the start token up to
    // pos.
    return AnyIssueIdCell.getSuggestions(this.tokens, this.startToken, this.endToken, this.ctx, getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(this.startToken, pos));
  }
}
