package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.search.CheckedOptions;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A search as shown on the issues page: the query parsed in a project (may be null) for a user,
 * the issues it finds and the options checked in the filter sidebar.
 */
public class FilterData {
  private final Entity project;
  private final String query;
  private final Entity user;
  private final int pageSize;
  private ParseResult filter;
  private CheckedOptions checkedOptions;
  private Iterable<Entity> sortedIssues;
  private Iterable<Entity> unsortedIssues;
  private final Map<Object, Object> userObjects = new HashMap<Object, Object>();

  public FilterData(Entity project, String query, Entity user, Integer pageSize) {
    this.project = project;
    this.query = (query == null ? "" : query);
    this.user = user;
    this.pageSize = (pageSize == null ? 10 : pageSize);
    refresh();
  }

  public Entity getProject() {
    return project;
  }

  public Entity getUser() {
    return user;
  }

  public String getQuery() {
    return query;
  }

  public int getPageSize() {
    return pageSize;
  }

  public ParseResult getFilter() {
    return filter;
  }

  public Context createContext() {
    return new Context(project);
  }

  /**
   * Parses the query again, e.g. after the values it names have changed.
   */
  public void refresh() {
    filter = ((Parser) ServiceLocator.getBean("parser")).parse(query, createContext());
    checkedOptions = new CheckedOptions(filter.getAST());
    clearUserObjects();
  }

  /**
   * Forgets the issues found, so they are looked up again.
   */
  public void clearUserObjects() {
    sortedIssues = null;
    unsortedIssues = null;
    synchronized (userObjects) {
      userObjects.clear();
    }
  }

  /**
   * A value kept with this search under key, computed by create the first time it is asked for
   * (and again after clearUserObjects).
   */
  public <T> T getUserObject(Object key, _FunctionTypes._return_P0_E0<? extends T> create) {
    synchronized (userObjects) {
      if (userObjects.containsKey(key)) {
        return (T) userObjects.get(key);
      }
    }
    T value = create.invoke();
    synchronized (userObjects) {
      userObjects.put(key, value);
    }
    return value;
  }

  public List<ParseError> getParseErrors() {
    List<ParseError> errors = new ArrayList<ParseError>();
    for (ParseError error : filter.getParseErrors(createContext(), user)) {
      errors.add(error);
    }
    return errors;
  }

  public CheckedOptions getCheckedOptions() {
    return checkedOptions;
  }

  public Iterable<Entity> getIssues(boolean secured, boolean sorted) {
    if (!(secured)) {
      return getIssues(false, sorted, true);
    }
    if (sorted) {
      if (sortedIssues == null) {
        sortedIssues = getIssues(true, true, true);
      }
      return sortedIssues;
    }
    if (unsortedIssues == null) {
      unsortedIssues = getIssues(true, false, true);
    }
    return unsortedIssues;
  }

  public Iterable<Entity> getIssues(boolean secured, boolean sorted, boolean securedByGroups) {
    RequestBuilder builder = new RequestBuilder(filter, createContext()).me(user);
    if (secured) {
      builder.secure(securedByGroups);
    }
    if (sorted) {
      builder.sort();
    }
    return builder.issues();
  }

  public boolean hasResults() {
    return !(QueryOperations.isEmpty(getIssues(true, false)));
  }

  public int getSize() {
    return QueryOperations.getSize(getIssues(true, false));
  }

  /**
   * Counts the found issues, stopping at atLeast: the count, and whether it is the exact total
   * (true when the issues ran out before the bound was reached).
   */
  public Tuples._2<Integer, Boolean> getAtLeastResults(int atLeast) {
    int count = 0;
    for (Entity ignored : getIssues(true, false)) {
      if (count >= atLeast) {
        return MultiTuple.<Integer, Boolean>from(count, false);
      }
      count++;
    }
    return MultiTuple.<Integer, Boolean>from(count, true);
  }

  /**
   * The sort the query asks for; empty when it names none.
   */
  public Iterable<Tuples._2<BaseField, Boolean>> getSort() {
    if (!(SortPropertiesUtil.hasExplicitSort(filter.getAST()))) {
      return new ArrayList<Tuples._2<BaseField, Boolean>>();
    }
    return SortPropertiesUtil.getSortProperties(filter.getAST());
  }

  /**
   * The query rewritten to sort by the given fields.
   */
  public String setSort(Iterable<Tuples._2<BaseField, Boolean>> sortProperties) {
    return SortPropertiesUtil.setSortProperties(filter.getAST(), sortProperties, (KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
  }
}
