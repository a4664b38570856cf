/*
 * Error cell for a token the command parser did not expect. It carries a description of what was
 * expected, always reports isError as true, and shows that description followed by the text it
 * covers. It starts one token wide and can be widened one token at a time.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

import org.apache.commons.lang.StringUtils;

public class UnexpectedCell extends AbstractTokensCell {
  private String whatIsExpected;
  protected boolean suggest;

  public UnexpectedCell(List<Word> tokens, int tokenNum, Context ctx, CommandType type, BaseField category, String description, boolean suggest, KeyWordBundle.Data data) {
    super(tokens, tokenNum, tokenNum, ctx, type, category, data);
    this.whatIsExpected = description;
    this.suggest = suggest;
  }

  /**
   * Moves the end index one token further, so the cell also covers the token that follows.
   */
  void getOneMoreToken() {
    this.endToken++;
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    if (this.suggest) {
      // When suggest is set, the two-argument overload, with 15 as its max, builds the items.
      return getSuggestions(pos, 15).getSuggestItems();
    }
    return super.getSuggestions(pos, force);
  }

  public String getDebugDescription() {
    return "<" + this.getText() + ">";
  }

  public int getType() {
    return 3;
  }

  public boolean isError() {
    return true;
  }

  public String getText() {
    // With description d and covered text t the result is "d: t", or just d when t is empty. A
    // null description makes the StringBuilder constructor throw.
    StringBuilder s = new StringBuilder(this.whatIsExpected);
    String t = super.getText();
    if (StringUtils.isNotEmpty(t)) {
      s.append(": ").append(t);
    }
    return s.toString();
  }
}
