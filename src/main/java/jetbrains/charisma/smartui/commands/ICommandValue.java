package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * A value found in a command: it says which field it goes to when the command names the given
 * field (null when none names it).
 */
public interface ICommandValue {
  BaseField getCommandField(BaseField field);
}
