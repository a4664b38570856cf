package jetbrains.charisma.smartui.filter;

import java.util.HashMap;
import java.util.Map;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * How many of the found issues have each value of the filter sidebar, counted once per value.
 */
public class FilterCounts {
  private final Map<String, Integer> counts = new HashMap<String, Integer>();

  public FilterCounts() {
  }

  public synchronized int getCount(FilterParam param) {
    Integer count = counts.get(param.getId());
    if (count == null) {
      count = QueryOperations.getSize(param.getIntersectedIssues());
      counts.put(param.getId(), count);
    }
    return count;
  }

  /**
   * Counts are made when asked for, so they are always ready to be shown; true tells the sidebar
   * to show them.
   */
  public synchronized boolean update(FiltersSideBar_HtmlTemplateComponent sideBar) {
    return true;
  }
}
