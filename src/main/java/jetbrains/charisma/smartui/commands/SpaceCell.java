/*
 * Token cell for a space in a parsed command: it covers the single token at spaceNum as both its
 * start and its end, and reports "space" with type code 4.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.lexer.Word;

public class SpaceCell extends AbstractTokensCell {
  public SpaceCell(List<Word> tokens, int spaceNum, Context ctx, CommandType type, BaseField category, KeyWordBundle.Data data) {
    super(tokens, spaceNum, spaceNum, ctx, type, category, data);
  }

  public String getDebugDescription() {
    return "space";
  }

  public int getType() {
    return 4;
  }
}
