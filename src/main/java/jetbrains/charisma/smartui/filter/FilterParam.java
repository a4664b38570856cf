/*
 * Holds one sidebar value of a field, which may be several filter fields grouped under one name,
 * and works out the issues it covers. Each instance gets a unique id from a shared counter.
 * Equality and hashing use only that id, so two params built from the same values still differ.
 * getIssuesFilter computes, once per instance, the union of the issues each filter field selects.
 * getIntersectedIssues narrows that union to the issues the parse result finds, when a parse
 * result is given.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * One value offered for a field in the filter sidebar. Values with the same name (e.g. the state
 * "Open" of two projects) are offered as one.
 */
public class FilterParam {
  private static final AtomicLong IDS = new AtomicLong();

  private final String id;
  private final BaseField filterGroup;
  private final boolean queried;
  private final boolean found;
  private final List<IFilterField> filterFields = new ArrayList<IFilterField>();
  private final ParseResult parseResult;
  private final Entity project;
  private final Entity user;
  private Iterable<Entity> issuesFilter;

  public FilterParam(BaseField filterGroup, boolean queried, boolean found, Iterable<IFilterField> filterFields, ParseResult parseResult, Entity project, Entity user) {
    // incrementAndGet keeps ids unique across threads for the life of the process; the first id is
    // "1".
    this.id = String.valueOf(IDS.incrementAndGet());
    this.filterGroup = filterGroup;
    this.queried = queried;
    this.found = found;
    for (IFilterField field : filterFields) {
      this.filterFields.add(field);
    }
    this.parseResult = parseResult;
    this.project = project;
    this.user = user;
  }

  public String getId() {
    return id;
  }

  public BaseField getFilterGroup() {
    return filterGroup;
  }

  public IFilterField getFilterField() {
    // The first grouped field stands for the whole group in the name and the tooltip. With no
    // fields, both the name and the tooltip are empty.
    return (filterFields.isEmpty() ? null : filterFields.get(0));
  }

  public Iterable<IFilterField> getFilterFields() {
    return filterFields;
  }

  /**
   * Whether the query already searches for this value.
   */
  public boolean isQueried() {
    return queried;
  }

  public boolean isFound() {
    return found;
  }

  public String getDisplayName() {
    IFilterField field = getFilterField();
    if (field instanceof BaseIssueFilterCreator) {
      return ((BaseIssueFilterCreator) field).getDisplayName(filterGroup);
    }
    return (field == null ? "" : field.getName());
  }

  public String getTooltip() {
    IFilterField field = getFilterField();
    if (field instanceof BaseIssueFilterCreator) {
      return ((BaseIssueFilterCreator) field).getTooltip(filterGroup);
    }
    return getDisplayName();
  }

  /**
   * The issues having this value in the field (whatever the query).
   */
  public synchronized Iterable<Entity> getIssuesFilter() {
    // Synchronized so that concurrent callers compute the union only once. If no field gives a
    // set, the result is an empty list, not null.
    if (issuesFilter == null) {
      Context context = new Context(project);
      Iterable<Entity> result = null;
      for (IFilterField field : filterFields) {
        Iterable<Entity> found = filterGroup.filter(field, context, user);
        if (found != null) {
          result = (result == null ? found : QueryOperations.union(result, found));
        }
      }
      issuesFilter = (result != null ? result : new ArrayList<Entity>());
    }
    return issuesFilter;
  }

  /**
   * The issues the query finds that have this value.
   */
  public Iterable<Entity> getIntersectedIssues() {
    if (parseResult == null) {
      return getIssuesFilter();
    }
    // A new Context is made on each call, and the query's issues are not cached here.
    return QueryOperations.intersect(parseResult.getIssues(new Context(project), user), getIssuesFilter());
  }

  public String getFilterCountString(int count) {
    // A negative count yields an empty string. For example, 3 yields a span of class count holding
    // 3.
    return (count < 0 ? "" : "<span class=\"count\">" + count + "</span>");
  }

  public boolean equals(Object o) {
    return o instanceof FilterParam && id.equals(((FilterParam) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return filterGroup + ": " + getDisplayName();
  }
}
