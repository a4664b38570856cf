package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.database.Entity;

/**
 * Applies one command to an issue.
 */
public interface ICommandExecutor {
  void execute(Entity issue);

  /**
   * HTML telling what the command will do.
   */
  String getPresentation();

  String getDebugDescription();

  /**
   * The field the command changes; null when it changes no single field.
   */
  BaseField getCategory();
}
