/*
 * Default base for executors: no category, and the simple class name as both debug text and
 * toString.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;

public abstract class BaseCommandExecutor implements ICommandExecutor {
  protected BaseCommandExecutor() {
  }

  public BaseField getCategory() {
    return null;
  }

  public String getDebugDescription() {
    return getClass().getSimpleName();
  }

  public String toString() {
    return getDebugDescription();
  }
}
