/*
 * Unexpected-token cell for a place where a linked issue id was expected. Its completions come
 * from LinkedIssueIdCell, narrowed by the command type's link settings.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

public class UnexpectedLinkedIssueIdCell extends UnexpectedCell {
  public UnexpectedLinkedIssueIdCell(List<Word> tokens, int tokenNum, Context ctx, CommandType type, BaseField category, String description, boolean suggest, KeyWordBundle.Data data) {
    super(tokens, tokenNum, ctx, type, category, description, suggest, data);
  }

  /**
   * Only the context is stored; the type and category are not used.
   */
  public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
    this.ctx = ctx;
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    if (!(this.suggest) && !(force)) {
      return SuggestItem.EMPTY;
    }
    // Returns nothing unless suggest or force is set. Otherwise it passes the covered tokens,
    // offsets, match and text up to pos with a cap of 15, plus the command type's issue link type
    // and getOuward flag.
    return LinkedIssueIdCell.getSuggestions(this.tokens, this.startToken, this.endToken, this.ctx, getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(this.startToken, pos), this.commandType.getIssueLinkType(), this.commandType.getOuward());
  }
}
