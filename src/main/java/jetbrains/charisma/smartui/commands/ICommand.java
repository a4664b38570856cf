package jetbrains.charisma.smartui.commands;

/**
 * One command of a command line, made of cells, with the executor that applies it (null when it
 * does nothing, e.g. a space or an error).
 */
public interface ICommand {
  ICommandList getCommandList();

  Iterable<ICell> getCells();

  ICommandExecutor getCommandExecutor();

  boolean isError();

  String getText();
}
