/*
 * Reads and writes one issue's string custom field, storing null in place of empty text and
 * showing the field's "nullValueText" when no value is set.
 */
package jetbrains.charisma.customfields.simple.string;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.exodus.database.Entity;

import org.apache.commons.lang.StringUtils;

public class StringFieldWrapper extends SimpleCustomFieldWrapper<String> {

  public StringFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  @Override
  public String getValue() {
    String fieldValue = getFieldValue();
    // With no value stored, the result is the field's configured placeholder text, which may
    // itself be null.
    return StringUtils.isNotEmpty(fieldValue) ? fieldValue : (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
  }

  @Override
  public void setValue(String value) {
    if (StringUtils.isNotEmpty(value)) {
      setFieldValue(value);
    } else {
      setFieldValue(null);
    }
  }
}
