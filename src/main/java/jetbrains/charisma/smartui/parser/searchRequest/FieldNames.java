/*
 * Joins the fields' presentations with " or " and picks the lead word by count. No fields, or
 * null, gives "field". One field gives "field State". Two give "fields State or Type".
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * Field names for messages: "field State" or "fields State or Type".
 */
final class FieldNames {
  private FieldNames() {
  }

  static String of(Iterable<BaseField> fields) {
    StringBuilder names = new StringBuilder();
    int count = 0;
    if (fields != null) {
      for (BaseField field : fields) {
        if (count > 0) {
          names.append(" or ");
        }
        names.append(field.getPresentation());
        count++;
      }
    }
    // The count decides the prefix, so a null and an empty iterable both give the bare word.
    return (count == 0 ? "field" : (count == 1 ? "field " : "fields ") + names);
  }
}
