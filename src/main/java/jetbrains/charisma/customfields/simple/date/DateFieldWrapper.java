/*
 * Gives a typed Long `getValue`/`setValue` pair for a date field by passing straight through to
 * the parent's `getFieldValue` and `setFieldValue`.
 */
package jetbrains.charisma.customfields.simple.date;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.exodus.database.Entity;

public class DateFieldWrapper extends SimpleCustomFieldWrapper<Long> {
  public DateFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  @Override
  public Long getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(Long value) {
    setFieldValue(value);
  }
}
