package jetbrains.charisma.smartui.commands;

/**
 * A command of a single cell: a space, or a comment added with the commands.
 */
public class OneCellCommand extends Command {
  public OneCellCommand(ICommandList commandList, ICell cell, ICommandExecutor executor) {
    super(commandList, cell, null, null, null, null, executor);
  }
}
