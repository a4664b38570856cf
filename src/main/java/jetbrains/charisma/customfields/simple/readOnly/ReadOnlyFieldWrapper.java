/*
 * Field wrapper for read-only values: setting joins the value with ReadOnlyFieldTypeHelper into
 * one stored string, and getting returns the stored value as a String.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.exodus.database.Entity;

public class ReadOnlyFieldWrapper extends SimpleCustomFieldWrapper<Object> {

  public ReadOnlyFieldWrapper(Entity issue, Entity customFieldPrototype) {
    super(issue, customFieldPrototype);
  }

  public Object getValue() {
    return getFieldValue().toString();
  }

  public void setValue(final Object value) {
    setFieldValue(ReadOnlyFieldTypeHelper.toString(value));
  }
}
