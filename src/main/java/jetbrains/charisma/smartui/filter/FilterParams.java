package jetbrains.charisma.smartui.filter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The values offered for one field in the filter sidebar. This base holds a complete set; lazy
 * subclasses compute it on demand and load it a page at a time.
 */
public class FilterParams {
  protected Set<FilterParam> foundParams;
  protected FilterParamsCalculator filterParamsCalculation;
  private int total;
  private boolean hasQueriedInFound;

  public FilterParams() {
    this(new LinkedHashSet<FilterParam>());
  }

  public FilterParams(Set<FilterParam> foundParams) {
    this.foundParams = foundParams;
    this.total = foundParams.size();
  }

  public Set<FilterParam> getFoundParams() {
    return foundParams;
  }

  public void loadMore() {
    loadMore(true);
  }

  /**
   * The whole set is held already, so there is nothing more to load.
   */
  public void loadMore(boolean limited) {
  }

  public boolean isCalculated() {
    return true;
  }

  public void calculate() {
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public boolean getHasQueriedInFound() {
    return hasQueriedInFound;
  }

  public void setHasQueriedInFound(boolean hasQueriedInFound) {
    this.hasQueriedInFound = hasQueriedInFound;
  }

  public void setFilterParamsCalculation(FilterParamsCalculator filterParamsCalculation) {
    this.filterParamsCalculation = filterParamsCalculation;
  }
}
