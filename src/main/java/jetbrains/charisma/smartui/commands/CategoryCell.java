package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.lexer.Word;

/**
 * The field name of a command, as in "state" of "state Fixed".
 */
public class CategoryCell extends AbstractTokensCell {
  public CategoryCell(List<Word> tokens, int startToken, int endToken, Context ctx, CommandType type, KeyWordBundle.Data data) {
    super(tokens, startToken, endToken, ctx, type, null, data);
  }

  public String getDebugDescription() {
    return "field " + getText();
  }
}
