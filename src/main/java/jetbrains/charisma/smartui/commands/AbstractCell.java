/*
 * Gives a base cell with default answers: no text, never in error, type 3 when isError is true and
 * 2 otherwise, plus a command field set through setCommand.
 */
package jetbrains.charisma.smartui.commands;

import java.util.Map;

import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;

public abstract class AbstractCell implements ICell {
  @Override
  public void setCommand(ICommand command) {
    this.command = command;
  }

  @Override
  public ICommand getCommand() {
    return command;
  }

  @Override
  public int getType() {
    return isError() ? 3 : 2;
  }

  @Override
  public String getText() {
    return "";
  }

  @Override
  public boolean isError() {
    return false;
  }

  ICommand command;

  /**
   * setCommand must be called first; with no command set, this throws NullPointerException.
   */
  Map<String, PrefixIterable> getPrefixGarden() {
    return command.getCommandList().getPrefixGarden();
  }
}
