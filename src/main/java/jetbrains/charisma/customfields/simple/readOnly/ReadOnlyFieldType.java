/*
 * Hidden custom field type whose value is a single string: the desktop and mobile editors are the
 * ReadOnlyContainer template, text input is kept as is, and multiple values are joined by
 * ReadOnlyFieldTypeHelper before storing.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

/**
 * Hidden read-only custom field type. Several values are stored as one string
 * in the format "value1;value2;value3 ...;valueN".
 */
public class ReadOnlyFieldType extends SimpleCustomFieldType<String> {
  public ReadOnlyFieldType() {
    setName("read only");
    setEditor("ReadOnlyContainer");
    setEditorMobile("ReadOnlyContainer");
  }

  @Override
  public String createValueFromString(final String value) {
    // Text is stored unchanged; no splitting on ";" happens here.
    return value;
  }

  @Override
  public CustomFieldWrapper getFieldWrapper(final Entity issue, final Entity customFieldPrototype) {
    return new ReadOnlyFieldWrapper(issue, customFieldPrototype);
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserReadOnlyField>(this) {
      @Override
      protected ParserReadOnlyField toField(Entity cfPrototype) {
        return new ParserReadOnlyField(cfPrototype);
      }
    };
  }

  @Override
  public void setValues(final Entity issue, final Entity customFieldPrototype, final Iterable<Object> values) {
    // Values are joined with ";" and nulls skipped, so values 1, null, 2 are stored as "1;2".
    setValue(issue, customFieldPrototype, ReadOnlyFieldTypeHelper.toString(values));
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
