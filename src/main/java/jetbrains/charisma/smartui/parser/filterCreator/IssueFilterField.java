package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.commands.ICommandValue;
import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * A filter value of type T; in a command it goes to the field named there, else to its own group.
 */
public interface IssueFilterField<T> extends IFilterField<T>, LegacyFilterField<T>, ICommandValue {
  T getFilterValue();

  default BaseField getCommandField(BaseField field) {
    return (field != null ? field : getAloneFilterGroup());
  }
}
