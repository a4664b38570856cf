/*
 * Defines the plain string custom field type: it turns empty input into null, creates wrappers for
 * issue values, runs prefix queries, and installs parser support that represents each field as a
 * ParserStringField.
 */
package jetbrains.charisma.customfields.simple.string;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyStartsWith;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class StringFieldType extends SimpleCustomFieldType<String> {

  public StringFieldType() {
  }

  @Override
  public String createValueFromString(String value) {
    // Empty input becomes null, so an empty string is never kept as a value.
    if (StringUtils.isEmpty(value)) {
      return null;
    }
    return value;
  }

  @Override
  public CustomFieldWrapper getFieldWrapper(Entity i, Entity field) {
    return new StringFieldWrapper(i, field);
  }

  public Iterable<Entity> filterIssuesStartWith(Iterable<Entity> issues, Entity prototype, String value) {
    // This is the prefix query that ParserStringField uses for values such as "abc*". It matches
    // on the property named by the prototype's id.
    return QueryOperations.query(issues, "Issue", new PropertyStartsWith(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype), value));
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserStringField>(this) {
      @Override
      protected ParserStringField toField(Entity field) {
        return new ParserStringField(field);
      }
    };
  }

  @Override
  public void install() {
    // ParserStringField lists the STRINGS tree among its keys, so that tree is registered here
    // together with the field keywords.
    StringFieldFilterCreator.installKeyWords();
    super.install();
  }
}
