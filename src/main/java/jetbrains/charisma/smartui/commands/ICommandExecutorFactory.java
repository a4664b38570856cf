package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;

/**
 * A command value that can build the executor setting it in a field.
 */
public interface ICommandExecutorFactory {
  boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField field, Context ctx);

  ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField field, Context ctx);
}
