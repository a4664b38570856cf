/*
 * Keeps the unmatched value, the fields and the projects beside the base message. getMessage()
 * returns the project-free text fixed at construction, and getMessage(project) can name a project.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.database.Entity;

/**
 * "field: value" where the value names nothing the field has, in the projects in scope.
 */
public class UnknownCategoryValue extends ParseError {
  private final String value;
  private final Iterable<BaseField> fields;
  private final Iterable<Entity> projects;

  public UnknownCategoryValue(Iterable<BaseField> fields, String value, Iterable<Entity> projects) {
    super("Can't find value \"" + value + "\" for " + FieldNames.of(fields) + ".");
    this.value = value;
    this.fields = fields;
    this.projects = projects;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String getMessage(Entity project) {
    // A null project falls back to the fixed message.
    if (project == null) {
      return getMessage();
    }
    // With a project, the message is rebuilt on each call. It adds the project's "name" property,
    // read through PrimitiveAssociationSemantics.
    return "Can't find value \"" + value + "\" for " + FieldNames.of(fields) + " in project " + PrimitiveAssociationSemantics.get(project, "name", String.class, null) + ".";
  }
}
