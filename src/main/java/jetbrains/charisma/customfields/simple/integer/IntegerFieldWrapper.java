/*
 * Wraps an issue's integer custom field, converting between the stored Integer and its text form,
 * where the empty-element text stands for no value.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.exodus.database.Entity;

public class IntegerFieldWrapper extends SimpleCustomFieldWrapper<Integer> {
  public IntegerFieldWrapper(final Entity issue, final Entity customFieldPrototype) {
    super(issue, customFieldPrototype);
  }

  public Integer getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(Integer value) {
    setFieldValue(value);
  }

  public String getStringValue() {
    // A missing value shows as the empty-element text rather than "null".
    return getValue() != null ? String.valueOf(getValue()) : getEmptyElementText();
  }

  public void setStringValue(String value) {
    if (nullSafeEquals(value, getEmptyElementText())) {
      setValue(null);
    } else {
      // Any other text must parse as an int: "12" stores 12, while "abc" makes Integer.valueOf
      // throw NumberFormatException.
      setValue(Integer.valueOf(value));
    }
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
