/*
 * Adapts an integer custom field to the query parser: it claims integer filter values, turns
 * single values and ranges into issue queries or per-issue checks, and sorts issues by the field's
 * stored property. In the integer branches, value reads and queries go through the
 * integerFieldType bean from the ServiceLocator and start from all issues, whatever project or
 * context is passed. Both range methods share getRange, which puts the two bounds in order, and
 * they return null when either bound is not an integer filter.
 */
package jetbrains.charisma.customfields.simple.integer;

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

public class ParserIntegerField extends CategorizedCustomField {
  public ParserIntegerField(Entity cfPrototype) {
    super(cfPrototype);
  }

  public Iterable<String> getTreeKeys() {
    return IntegerFieldFilterCreator.INTEGERS_TREES;
  }

  /**
   * Any IntegerFieldFilterCreator is accepted whatever the mode or projects; other values fall
   * back to the parent's rules.
   */
  public boolean acceptsFieldValue(Context.Activity mode, Iterable<Entity> projects, IFilterField value) {
    if (value instanceof IntegerFieldFilterCreator) {
      return true;
    }
    return super.acceptsFieldValue(mode, projects, value);
  }

  @Override
  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity project) {
    if (filterField instanceof IntegerFieldFilterCreator) {
      Integer intValue = ((IntegerFieldFilterCreator) filterField).getFilterValue();
      // The candidate set is every Issue, not just the given project's, handed to filterIssues
      // with this field's prototype and the filter value.
      return ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).filterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), intValue);
    }
    return super.filter(filterField, context, project);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity project) {
    if (filterField instanceof IntegerFieldFilterCreator) {
      Integer intValue = ((IntegerFieldFilterCreator) filterField).getFilterValue();
      // Comparison is null-aware, so an issue with no value matches only a null filter value.
      return nullSafeEquals(((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getValue(issue, getCustomFieldPrototype()), intValue);
    }
    return super.matchesIssue(issue, filterField, context, project);
  }

  @Override
  public Iterable<Entity> getIssueRange(IFilterField start, IFilterField end, Context context, Entity project) {
    Tuples._2<Integer, Integer> limits = getRange(start, end);
    if (limits != null) {
      return ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).rangeFilterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), limits._0(), limits._1());
    }
    // Null here means the two bounds were not both integer filters.
    return null;
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFilterField start, IFilterField end, Context context, Entity project) {
    Tuples._2<Integer, Integer> limits = getRange(start, end);
    if (limits != null) {
      Integer value = ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getValue(issue, getCustomFieldPrototype());
      // An issue without a value yields null rather than false, as does a non-integer bound.
      if (value != null) {
        // Both bounds are inclusive, so the range 3..10 matches 3 and 10; a null bound would leave
        // that side open.
        boolean startMatches = limits._0() == null || limits._0() <= value;
        boolean endMatches = limits._1() == null || value <= limits._1();
        return startMatches && endMatches;
      }
    }
    return null;
  }

  private Tuples._2<Integer, Integer> getRange(IFilterField start, IFilterField end) {
    if (start instanceof IntegerFieldFilterCreator && end instanceof IntegerFieldFilterCreator) {
      IntegerFieldFilterCreator intFieldStart = (IntegerFieldFilterCreator) start;
      IntegerFieldFilterCreator intFieldEnd = (IntegerFieldFilterCreator) end;
      Integer min = intFieldStart.getFilterValue();
      Integer max = intFieldEnd.getFilterValue();
      // Bounds are put in order, so start 10 and end 3 become the range 3..10.
      if (min > max) {
        Integer buff = max;
        max = min;
        min = buff;
      }
      return MultiTuple.<Integer, Integer>from(min, max);
    }
    return null;
  }

  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascending) {
    // A null direction sorts ascending.
    boolean isAscending = ascending != null ? ascending : true;
    CustomFieldPrototypeImpl cf = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype");
    // The prototype's id is used as the Issue property name that SortByProperty orders by.
    String propertyName = cf.getId(getCustomFieldPrototype());
    return QueryOperations.query(issues, "Issue", new SortByProperty(null, propertyName, isAscending));
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
