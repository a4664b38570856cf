/*
 * Collects filter parameter values for a filter's issues eagerly, in the constructor, and keeps
 * them until `getParams` is called. For each field from `BaseField.getFilterFields`, `add` builds
 * a `FilterParams` through `LazyLoadFilterParams`, supplying a callback that asks the field for
 * its used values among the unsorted issues. The found params are merged into one map keyed by
 * param id, and `progress` is bumped once per field. If the project field finds exactly one
 * project, that project is handed to every field processed after it. `ready` becomes true only
 * after the loop, and `isReady` rethrows any stored exception before reporting it.
 */
package jetbrains.charisma.smartui.filter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FilterParamsCalculator {
  /**
   * Passed unchanged to `LazyLoadFilterParams.createFilterParams` for every field.
   */
  private static final int MAX_SHOW = 10;
  public static final int EXPAND_INC = 42;
  /**
   * Divisor for the progress percentage and initial capacity of the per-field map.
   */
  private static final int TOTAL_FILTERS = 16;
  Map<BaseField, FilterParams> filters;

  private AtomicBoolean ready = new AtomicBoolean();
  private AtomicInteger progress = new AtomicInteger();
  private AtomicReference<Exception> exception = new AtomicReference<Exception>();
  private FilterData filterData;
  private ParseResult parsedFilter;
  private Map<String, FilterParam> filterParams = new HashMap<String, FilterParam>();
  private Iterable<Entity> unsortedIssues;

  public FilterParamsCalculator(FilterData filterData) {
    this.filterData = filterData;
    this.parsedFilter = filterData.getFilter();
    this.unsortedIssues = filterData.getIssues(true, false);
    // Runs the whole calculation synchronously, so a constructed instance is already ready unless
    // an exception escapes.
    calculate();
  }

  public boolean isReady() {
    final Exception e = exception.get();
    if (e != null) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
    return ready.get();
  }

  public int getProgress() {
    // Multiplies before dividing because this is integer arithmetic: 8 finished fields give 8 *
    // 100 / 16 = 50, while 8 / 16 * 100 would give 0.
    return progress.get() * 100 / TOTAL_FILTERS;
  }

  public Map<String, FilterParam> getParams() {
    return filterParams;
  }

  private void incProgress() {
    progress.incrementAndGet();
  }

  private void calculate() {
    final Iterable<Entity> issues = this.getIssuesUnsorted();
    final Entity user = filterData.getUser();
    final Entity project = filterData.getProject();

    // `accessOrder` false keeps insertion order, so the map iterates fields in the order
    // `getFilterFields` returns them.
    filters = MapSequence.fromMap(new LinkedHashMap<BaseField, FilterParams>(TOTAL_FILTERS, (float) 0.75, false));

    // Stays null for fields before the project field and for every field when the project count is
    // not exactly one.
    Entity singleProject = null;
    for (BaseField field : Sequence.fromIterable(BaseField.getFilterFields())) {
      final FilterParams filterParams = add(field, issues, singleProject, project, user);
      if (PredefinedField.PROJECT.equals(field)) {
        final Set<FilterParam> projectParams = filterParams.getFoundParams();
        // Only a single found project narrows later fields; zero or several projects leave
        // `singleProject` unchanged.
        if (SetSequence.fromSet(projectParams).count() == 1) {
          singleProject = DnqUtils.cast(SetSequence.fromSet(projectParams).first().getFilterField().getFilterValue(), "Project");
        }
      }
      MapSequence.fromMap(filters).put(field, filterParams);
    }
    ready.set(true);
  }

  private FilterParams add(final BaseField field, final Iterable<Entity> issues, final Entity singleProject, final Entity contextProject, final Entity meUser) {
    final FilterParams filterParams = LazyLoadFilterParams.createFilterParams(field, contextProject, meUser, this.parsedFilter, MAX_SHOW, true, new _FunctionTypes._return_P0_E0<Tuples._2<Iterable<IFilterField>, Integer>>() {
      public Tuples._2<Iterable<IFilterField>, Integer> invoke() {
        return field.getUsedValues(issues, singleProject, contextProject, meUser);
      }
    });
    // Back-reference that lets the `FilterParams` reach this calculator, for example to call
    // `updateFilterParams`.
    filterParams.setFilterParamsCalculation(this);
    updateFilterParams(filterParams);
    incProgress();
    return filterParams;
  }

  /**
   * Puts each found param by its id; a param with an id already present replaces the earlier
   * entry.
   */
  public void updateFilterParams(FilterParams filterParams) {
    for (FilterParam filterParam : SetSequence.fromSet(filterParams.getFoundParams())) {
      MapSequence.fromMap(this.filterParams).put(filterParam.getId(), filterParam);
    }
  }

  public Iterable<Entity> getIssuesUnsorted() {
    return this.unsortedIssues;
  }
}
