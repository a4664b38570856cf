package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;

/**
 * A predefined field value that can also be the left bound of a range "left .. right".
 */
public interface PredefinedFieldRangeValue extends PredefinedFieldValue {
  Iterable<Entity> getIssueRange(PredefinedField field, IFilterField rightBound, Context context, Entity me);

  Boolean matchesIssueRange(Entity issue, PredefinedField field, IFilterField rightBound, Context context, Entity me);
}
