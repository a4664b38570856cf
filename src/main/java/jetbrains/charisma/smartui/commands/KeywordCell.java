/*
 * Marks a token range as a value cell and passes every constructor argument unchanged to
 * AbstractTokensCell; only the debug text is its own.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.lexer.Word;

/**
 * The value of a command, as in "Fixed" of "state Fixed".
 */
public class KeywordCell extends AbstractTokensCell {
  public KeywordCell(List<Word> tokens, int startToken, int endToken, Context ctx, CommandType type, BaseField category, KeyWordBundle.Data data) {
    super(tokens, startToken, endToken, ctx, type, category, data);
  }

  /**
   * Puts "value " before the cell's text, so a cell reading Fixed is described as "value Fixed".
   */
  public String getDebugDescription() {
    return "value " + getText();
  }
}
