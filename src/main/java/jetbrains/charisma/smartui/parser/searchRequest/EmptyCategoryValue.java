/*
 * Builds its message once from the fields: with one field presented as State it reads "Value for
 * field State is expected."
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * "field:" with no value after it.
 */
public class EmptyCategoryValue extends ParseError {
  public EmptyCategoryValue(Iterable<BaseField> fields) {
    super("Value for " + FieldNames.of(fields) + " is expected.");
  }
}
