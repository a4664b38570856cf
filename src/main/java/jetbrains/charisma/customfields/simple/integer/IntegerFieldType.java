/*
 * Defines the integer custom field type: it parses integers from text, wraps issue fields in
 * IntegerFieldWrapper, builds ParserIntegerField keywords, and installs the integer keyword tree
 * before the base installation.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class IntegerFieldType extends SimpleCustomFieldType<Integer> {
  @Override
  public Integer createValueFromString(String value) {
    try {
      // Invalid text yields null instead of an exception; for example, "12" gives 12 while "1.5",
      // "abc" or a null string give null.
      return new Integer(value);
    } catch (NumberFormatException ignore) {
      return null;
    }
  }

  @Override
  public CustomFieldWrapper getFieldWrapper(Entity issue, Entity field) {
    return new IntegerFieldWrapper(issue, field);
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserIntegerField>(this) {
      protected ParserIntegerField toField(Entity entity) {
        return new ParserIntegerField(entity);
      }
    };
  }

  @Override
  public void install() {
    // The integer keyword tree is registered first, and then the base type's installation runs.
    IntegerFieldFilterCreator.installKeyWords();
    super.install();
  }

}
