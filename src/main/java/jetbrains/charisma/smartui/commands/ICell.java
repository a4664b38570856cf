package jetbrains.charisma.smartui.commands;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * One part of a parsed command line (command type, field, value, issue id, space or error), with
 * its span in the text and the completions it offers at a position.
 */
public interface ICell {
  void setCommand(ICommand command);

  ICommand getCommand();

  /**
   * 1 command type, 2 plain, 3 error, 4 space.
   */
  int getType();

  String getText();

  boolean isError();

  int getStart();

  int getEnd();

  boolean containsPos(int pos);

  Iterable<SuggestItem> getSuggestions(int pos, boolean force);

  String getDebugDescription();
}
