/*
 * Adds a "GROUP" keyword for group custom fields to the issue query parser. A group filter value
 * is accepted only if the context can see that group. Beyond the field's own matches, a group
 * value also finds issues whose BY or COMMENTED_BY field matches the group. filter unions these
 * result sets, and matchesIssue combines the three outcomes with conjunctMatches.
 */
package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ParserAloneGroupField extends AloneCustomField<Entity> {

  /**
   * Returned by getCustomFieldType for the base class.
   */
  private CustomFieldType customFieldType;

  public ParserAloneGroupField(CustomFieldType cft) {
    super("GROUP", GroupFilterCreator.GROUP_TREES);
    customFieldType = cft;
  }

  @Override
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    if (value instanceof GroupFilterCreator)
      return context.isVisibleGroup(((GroupFilterCreator) value).getFilterValue());
    return super.acceptsFieldValue(activity, projects, value);
  }

  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    // Worked example: if the base filter finds issue A, BY finds B and COMMENTED_BY finds A and C,
    // the result is the union A, B, C.
    Iterable<Entity> superIssues = super.filter(filterField, context, me);
    if (filterField instanceof GroupFilterCreator) {
      GroupFilterCreator filterCreator = (GroupFilterCreator) filterField;
      // Adds issues matched on the BY and COMMENTED_BY fields for the group to the default results.
      superIssues = QueryOperations.union(filterCreator.filter(PredefinedField.BY, context, me), superIssues);
      superIssues = QueryOperations.union(filterCreator.filter(PredefinedField.COMMENTED_BY, context, me), superIssues);
    }
    return superIssues;
  }

  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    // The base result may be null; for group filters it is folded together with the BY and
    // COMMENTED_BY checks.
    Boolean superMatches = super.matchesIssue(issue, filterField, context, me);
    if (filterField instanceof GroupFilterCreator) {
      GroupFilterCreator filterCreator = (GroupFilterCreator) filterField;
      superMatches = conjunctMatches(issue, superMatches, filterCreator);
    }
    return superMatches;
  }

  protected BaseIssueFilterCreator<Entity> as(IFilterField filterField) {
    // Returns null unless the filter field is a GroupFilterCreator.
    return asType(filterField, GroupFilterCreator.class);
  }

  /**
   * Returns null for non-group filter values, and every GroupProjectCustomField entity for group
   * values.
   */
  protected Iterable<Entity> getProjectCustomFields(IFilterField value) {
    Iterable<Entity> projectCustomFields = null;
    if (as(value) != null) {
      projectCustomFields = QueryOperations.queryGetAll("GroupProjectCustomField");
    }
    return projectCustomFields;
  }

  protected CustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  /**
   * Any true result among the base, BY and COMMENTED_BY checks returns true at once. Otherwise the
   * result is false if any check gave false, and null only if all three were null. Trace: base
   * null, BY false, COMMENTED_BY null gives false.
   */
  private static Boolean conjunctMatches(Entity issue, Boolean matches, GroupFilterCreator groupFilterCreator) {
    if (matches != null && matches)
      return true;
    Boolean matchesBy = GroupFilterCreator.matchesIssue(issue, PredefinedField.BY, groupFilterCreator);
    if (matchesBy != null) {
      if (matchesBy)
        return true;
      matches = false;
    }
    Boolean matchesCommented = GroupFilterCreator.matchesIssue(issue, PredefinedField.COMMENTED_BY, groupFilterCreator);
    if (matchesCommented != null) {
      if (matchesCommented)
        return true;
      matches = matchesCommented;
    }
    return matches;
  }

  /**
   * Returns the value cast to the type, or null when it is not an instance (including null input).
   */
  private static <T> T asType(Object value, Class<T> type) {
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
