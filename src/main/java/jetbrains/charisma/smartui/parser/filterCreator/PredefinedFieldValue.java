package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;

/**
 * A value that a predefined field asks to do the filtering. filter and matchesIssue give null when
 * the value does not apply to the field.
 */
public interface PredefinedFieldValue {
  boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field);

  Iterable<Entity> filter(PredefinedField field, Context context, Entity me);

  Boolean matchesIssue(Entity issue, PredefinedField field, Context context, Entity me);
}
