package jetbrains.charisma.plugins;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * Adds keys under which a field is also listed in the search field tree (e.g. "GROUP" for user
 * fields). Null or empty when it adds none for the field.
 */
public interface FieldTreeKeyExtender {
  Iterable<String> getAdditionalTreeKeys(BaseField field);
}
