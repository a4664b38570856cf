package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;

/**
 * What follows "field:" in a query: sort fields, field names for "has", or values to search for.
 */
public enum CategoryType {
  SORT,
  HAS,
  SEARCH;

  /**
   * Null for no field.
   */
  public static CategoryType fromField(BaseField field) {
    if (field == null) {
      return null;
    }
    if (PredefinedField.SORT_BY.equals(field)) {
      return SORT;
    }
    if (PredefinedField.HAS.equals(field)) {
      return HAS;
    }
    return SEARCH;
  }
}
