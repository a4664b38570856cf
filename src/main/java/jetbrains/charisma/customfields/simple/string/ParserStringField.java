/*
 * Connects a string custom field to the query parser by recognising values produced by
 * StringFieldFilterCreator and turning them into issue queries, per-issue match checks, range
 * queries and sorting. Any other kind of filter value goes to the superclass. A value whose only
 * asterisk is its last character becomes a prefix match, and anything else is an exact match.
 * Reads and queries go through the "stringFieldType" bean, which is looked up from ServiceLocator
 * on every call.
 */
package jetbrains.charisma.customfields.simple.string;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class ParserStringField extends CategorizedCustomField {

  public ParserStringField(Entity field) {
    super(field);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return StringFieldFilterCreator.STRINGS_TREES;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    // Every free-text string value is accepted for this field, whatever the activity or projects.
    if (value instanceof StringFieldFilterCreator) {
      return true;
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> filter(final IFilterField filterField, final Context context, final Entity me) {
    if (filterField instanceof StringFieldFilterCreator) {
      String stringValue = ((StringFieldFilterCreator) filterField).getFilterValue();
      // For example, "abc*" yields "abc" and runs a prefix query, while "abc" yields null and
      // falls through to the exact match below.
      String wildcardedValue = getWildcardedValue(stringValue);
      // A lone "*" strips to "", which fails this test, so it is matched literally as the string
      // "*".
      if (StringUtils.isNotEmpty(wildcardedValue)) {
        return ((StringFieldType) ServiceLocator.getBean("stringFieldType")).filterIssuesStartWith(QueryOperations.queryGetAll("Issue"), this.getCustomFieldPrototype(), wildcardedValue);
      }
      return ((StringFieldType) ServiceLocator.getBean("stringFieldType")).filterIssues(QueryOperations.queryGetAll("Issue"), this.getCustomFieldPrototype(), stringValue);
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof StringFieldFilterCreator) {
      String stringValue = ((StringFieldFilterCreator) filterField).getFilterValue();
      String wildcardedValue = getWildcardedValue(stringValue);
      String issueValue = ((StringFieldType) ServiceLocator.getBean("stringFieldType")).getValue(issue, this.getCustomFieldPrototype());
      if (StringUtils.isNotEmpty(wildcardedValue)) {
        // The prefix test is case sensitive, unlike the range checks, and an issue with no value
        // never matches a prefix.
        return StringUtils.isNotEmpty(issueValue) && issueValue.startsWith(wildcardedValue);
      }
      // An issue with no value matches only when the filter value is also null.
      return equalsNullSafe(issueValue, stringValue);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Iterable<Entity> getIssueRange(IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    // The range is null unless both bounds are free-text string values, and the caller then gets
    // null instead of an empty result.
    Tuples._2<String, String> range = getRange(leftBound, rightBound);
    if (range != null) {
      return ((StringFieldType) ServiceLocator.getBean("stringFieldType")).rangeFilterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), range._0(), range._1());
    } else {
      return null;
    }
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    Tuples._2<String, String> range = getRange(leftBound, rightBound);    
    if (range != null) {
      String value = ((StringFieldType) ServiceLocator.getBean("stringFieldType")).getValue(issue, getCustomFieldPrototype());
      if (StringUtils.isNotEmpty(value)) {
        // An empty bound leaves that side open, and both bounds are inclusive and ignore case. For
        // the range "b".."d", the value "C" passes both checks.
        boolean matchesLeft = (StringUtils.isEmpty(range._0()) || range._0().compareToIgnoreCase(value) <= 0);
        boolean matchesRight = (StringUtils.isEmpty(range._1()) || 0 <= range._1().compareToIgnoreCase(value));
        return matchesLeft && matchesRight;
      }
    }
    // Null means the match cannot be decided here, either because the bounds are not string values
    // or because the issue has no value. It does not mean false.
    return null;
  }

  private Tuples._2<String, String> getRange(IFilterField leftBound, IFilterField rightBound) {
    if (leftBound instanceof StringFieldFilterCreator && rightBound instanceof StringFieldFilterCreator) {
      StringFieldFilterCreator leftCreator = (StringFieldFilterCreator) leftBound;
      StringFieldFilterCreator rightCreator = (StringFieldFilterCreator) rightBound;

      String left = leftCreator.getFilterValue();
      String right = rightCreator.getFilterValue();
      // The bounds are swapped so that left never sorts after right, ignoring case, so "z".."a" is
      // treated as "a".."z".
      if (left.compareToIgnoreCase(right) > 0) {
        String buff = right;
        right = left;
        left = buff;
      }
      return MultiTuple.<String, String>from(left, right);
    }
    return null;
  }

  @Override
  public Iterable<Entity> sort(final Iterable<Entity> issues, /*nullable*/ Boolean ascDirection) {
    // A null direction sorts in ascending order.
    ascDirection = (ascDirection == null ? true : ascDirection);
    // The stored property name is the prototype's id, so sorting uses the raw property value of
    // each issue.
    String propertyName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
    return QueryOperations.query(issues, "Issue", new SortByProperty(null, propertyName, ascDirection));
  }

  private String getWildcardedValue(String value) {
    String wildcardedValue = null;
    // The value counts as wildcarded only if its first '*' is its last character, so "a*b*" is not
    // wildcarded.
    if (StringUtils.isNotEmpty(value) && value.indexOf('*') == value.length() - 1) {
      wildcardedValue = StringUtils.substring(value, 0, value.length() - 1);
    }
    return wildcardedValue;
  }

  private static boolean equalsNullSafe(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
