/*
 * Common base for custom-field keywords. It holds the display name and one alias, reports the
 * shared custom-field ordinal, and handles filters for an empty custom field. An empty-field
 * filter value carries a project custom field: filter selects that project's issues whose field is
 * empty, and matchesIssue checks the same for one issue. Any other filter value gets null from
 * both methods and is refused by acceptsFieldValue.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BaseCustomField extends BaseField {
  /**
   * A single-flag mask for PRESENTATION, i.e. bit 2, value 4.
   */
  private static final int PRESENTATION_MASK = AliasFlag.toMask(AliasFlag.PRESENTATION);
  private String presentation;

  protected Iterable<FieldAlias> aliases;

  public BaseCustomField(String name) {
    this(name, PRESENTATION_MASK);
  }

  public BaseCustomField(String name, int mask) {
    this.presentation = name;
    // Starts with one alias built from the name and mask; the field is protected, so subclasses
    // can replace it.
    aliases = Sequence.singleton(new FieldAlias(0, name, mask));
  }

  public int getOrdinal() {
    return PredefinedField.CUSTOM_FIELD_ORDINAL;
  }

  public String getPresentation() {
    return presentation;
  }

  public boolean isMultivalue() {
    return false;
  }
  
  public Iterable<FieldAlias> getAliases() {
    return aliases;
  }

  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    return false;
  }

  /**
   * True only when the field's project is among projects and the current user may read this field
   * under its prototype. An empty projects places no limit on the project.
   */
  protected boolean acceptsFieldValue(Iterable<Entity> projects, Entity projectCustomField) {
    Entity project = AssociationSemantics.<Entity>getToOne(projectCustomField, "project");
    if (!(QueryOperations.isEmpty(projects)) && !(QueryOperations.contains(projects, project))) {
      return false;
    }

    return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(false, AssociationSemantics.<Entity>getToOne(projectCustomField, "prototype"), CurrentUserResidence.getResident()), projectCustomField);
  }

  protected Iterable<Entity> filterEmptyField(Iterable<Entity> issues, Entity prototype) {
    // Delegates to the prototype's field type with null as the value.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).filterIssues(issues, prototype, null);
  }

  /**
   * An issue matches when the prototype's type lists no values for it.
   */
  protected Boolean matchesEmptyField(Entity issue, Entity prototype) {
    return Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getValues(issue, prototype)).isEmpty();
  }

  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof EmptyCustomFieldFilterCreator) {
      Entity field = ((EmptyCustomFieldFilterCreator) filterField).getFilterValue();
      // Only issues of the field's own project are passed to the empty-field filter.
      return filterEmptyField(QueryOperations.query(null, "Issue", new LinkEqual("project", AssociationSemantics.<Entity>getToOne(field, "project"))), AssociationSemantics.<Entity>getToOne(field, "prototype"));
    }
    // Null is returned for every filter value other than an empty-field value.
    return null;
  }

  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof EmptyCustomFieldFilterCreator) {
      Entity field = ((EmptyCustomFieldFilterCreator) filterField).getFilterValue();
      // Both the project and the empty value must match.
      return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(field, "project"), AssociationSemantics.<Entity>getToOne(issue, "project")) && matchesEmptyField(issue, AssociationSemantics.<Entity>getToOne(field, "prototype"));
    }
    return null;
  }
}
