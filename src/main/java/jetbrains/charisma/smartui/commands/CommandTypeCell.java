/*
 * A cell for the command word or link name a command starts with, carrying the matched
 * CommandType.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.lexer.Word;

/**
 * The command word or link name a command starts with.
 */
public class CommandTypeCell extends AbstractTokensCell {
  private final CommandType type;

  public CommandTypeCell(List<Word> tokens, int startToken, int endToken, Context ctx, KeyWordBundle.Data data, CommandType type) {
    // The command type is kept in this cell and not passed to the base.
    super(tokens, startToken, endToken, ctx, null, null, data);
    this.type = type;
  }

  public CommandType getCommandType() {
    return type;
  }

  public int getType() {
    // 1 is ICell's code for a command-type cell.
    return 1;
  }

  public String getDebugDescription() {
    return "command " + type;
  }
}
