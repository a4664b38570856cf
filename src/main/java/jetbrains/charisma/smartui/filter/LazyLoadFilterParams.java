/*
 * Wraps a FilterParams that is computed later, on another thread or at once. The constructor
 * computes it immediately, with no limit, when it runs on the report job processor's thread or
 * when lazy is false. Otherwise calculate() creates a Job on the lazy-load processor that runs
 * doCalculate as the user who called it. The getters delegate to the computed source and return
 * placeholder values until it exists. createFilterParams builds a subclass whose inner
 * FilterParams groups found fields by lower-cased name and turns each group into one FilterParam,
 * capping the number of groups when lazy and limited.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public abstract class LazyLoadFilterParams extends FilterParams {
  protected static final Log log = LogFactory.getLog(LazyLoadFilterParams.class);
  /**
   * Set to true only after calculateImpl has returned and the calculation listener has been
   * notified; calculate() checks it so a finished result is never recomputed.
   */
  private boolean calculated = false;
  /**
   * Stays null until a calculation assigns it, so every delegating method checks it first.
   */
  private FilterParams source;

  public LazyLoadFilterParams() {
    this(true);
  }

  /**
   * Calculates FilterParams immediately if in report thread or not lazy.
   *
   * @param lazy false to force immediate calculation
   */
  public LazyLoadFilterParams(boolean lazy) {
    // The report processor bean reports whether the constructor is running on its own thread;
    // there the result is built synchronously and in full rather than deferred.
    boolean inReportThread = ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("reportJobProcessor")).isCurrentThread();
    if (inReportThread || !lazy) {
      // performed direct calculation
      doCalculateUnlimited();
    }
  }

  @Override
  public void loadMore() {
    // Before any calculation, loading more is a no-op.
    if (source != null) {
      source.loadMore();
    }
  }

  @Override
  public void loadMore(boolean limited) {
    if (source != null) {
      source.loadMore(limited);
    }
  }

  @Override
  public boolean isCalculated() {
    return calculated;
  }

  @Override
  public void calculate() {
    // don't restart calculation
    if (isCalculated()) {
      return;
    }

    // Read on the calling thread, before the job exists, so that the job body can act as this same
    // user.
    final Entity loggedInUser = CurrentUserResidence.getResident();

    //noinspection unused
    Job calculation = new Job((FilterParamsJobProcessor) ServiceLocator.getBean("lazyLoadFilterParamsJobProcessor")) {
      @Override
      protected void execute() throws Throwable {
        try {
          // set temporary principal while calculations are done in job
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(loggedInUser);
          LazyLoadFilterParams.this.doCalculate();
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }
    };
  }

  public void doCalculate() {
    // True only when no transient session is open on this thread; only then does this method abort
    // or commit the session it begins, and a session opened by the caller is left to the caller.
    boolean transacted = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("doCalculate_0");
    try {
      // The source is stored before the listener is notified, so the listener already sees the new
      // total and found params through the getters.
      source = this.calculateImpl();
      if (filterParamsCalculation != null) {
        filterParamsCalculation.updateFilterParams(LazyLoadFilterParams.this);
      }
      calculated = true;
    } catch (Throwable e) {
      if (transacted) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (transacted) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Same steps as doCalculate, but it also calls loadMore(false) on the new source, which in the
   * createFilterParams implementation lifts the cap on shown groups to Integer.MAX_VALUE.
   */
  public void doCalculateUnlimited() {
    boolean transacted = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("doCalculateUnlimited_0");
    try {
      source = this.calculateImpl();
      source.loadMore(false);
      if (filterParamsCalculation != null) {
        filterParamsCalculation.updateFilterParams(LazyLoadFilterParams.this);
      }
      calculated = true;
    } catch (Throwable e) {
      if (transacted) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (transacted) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @Override
  public int getTotal() {
    // -1 signals that no total is known yet.
    return source == null ? -1 : source.getTotal();
  }

  @Override
  public boolean getHasQueriedInFound() {
    return source == null ? false : source.getHasQueriedInFound();
  }

  @Override
  public Set<FilterParam> getFoundParams() {
    return source == null ? SetSequence.<FilterParam>fromSet(new HashSet<FilterParam>()) : source.getFoundParams();
  }

  public abstract FilterParams calculateImpl();

  /**
   * The lazy flag decides both when calculation happens (through the constructor) and whether each
   * load caps the number of groups shown.
   */
  public static FilterParams createFilterParams(final BaseField filterGroup, final Entity project, final Entity me, final ParseResult parseResult, final int maxShown, final boolean lazy, final _FunctionTypes._return_P0_E0<? extends Tuples._2<Iterable<IFilterField>, Integer>> foundFieldsCalculator) {
    final Set<FilterParam> result = new LinkedHashSet();
    FilterParams lazyParams = new LazyLoadFilterParams(lazy) {
      @Override
      public FilterParams calculateImpl() {
        FilterParams filterParams = new FilterParams(result) {
          @Override
          public void loadMore(boolean limit) {
            // The calculator is invoked again on every load, so the field list is recomputed each
            // time; only the first tuple element is read here.
            Tuples._2<Iterable<IFilterField>, Integer> usedValues = (Tuples._2<Iterable<IFilterField>, Integer>) foundFieldsCalculator.invoke();
            // Insertion order is kept (accessOrder is false), so names stay in first-seen order,
            // and that order decides which groups survive the cap in onLoadMore.
            Map<String, Iterable<IFilterField>> foundFields = MapSequence.fromMap(new LinkedHashMap<String, Iterable<IFilterField>>(16, (float) 0.75, false));
            int total = 0;
            for (IFilterField filterField : Sequence.fromIterable(usedValues._0()).where(new IWhereFilter<IFilterField>() {
              @Override
              public boolean accept(IFilterField it) {
                return it != null;
              }
            })) {
              // Grouping is case-insensitive: fields named "A", "a" and "B" give two keys, and
              // total ends at 2 because it counts only names that are new to the map.
              String fieldName = filterField.getName().toLowerCase();
              Iterable<IFilterField> filterFields = MapSequence.fromMap(foundFields).get(fieldName);
              if (filterFields == null) {
                total++;
              }
              // Appends this field to its group's sequence and stores the result back under the
              // same name.
              filterFields = Sequence.fromIterable(filterFields).concat(Sequence.fromIterable(Sequence.singleton(filterField)));
              MapSequence.fromMap(foundFields).put(fieldName, filterFields);
            }
            int maxShown;
            // Lazy and limited: with no params loaded yet the cap is 10; with 10 loaded it is 10 +
            // EXPAND_INC, so each limited call shows EXPAND_INC more groups than the previous
            // load.
            if (lazy && limit) {
              int paramsSize = SetSequence.fromSet(getFoundParams()).count();
              maxShown = paramsSize == 0 ? 10 : paramsSize + FilterParamsCalculator.EXPAND_INC;
            } else {
              maxShown = Integer.MAX_VALUE;
            }
            Set<FilterParam> _res = new LinkedHashSet();
            boolean hasQueriedInFound = LazyLoadFilterParams.onLoadMore(_res, filterGroup, foundFields, project, me, parseResult, maxShown);
            setHasQueriedInFound(hasQueriedInFound);
            setTotal(total);
            // The found params are replaced as a whole rather than appended to.
            foundParams = _res;
            if (filterParamsCalculation != null) {
              filterParamsCalculation.updateFilterParams(this);
            }
          }
        };
        // The listener is handed to the inner object before its first load so that this load also
        // notifies it.
        filterParams.setFilterParamsCalculation(filterParamsCalculation);
        filterParams.loadMore();
        return filterParams;
      }
    };
    lazyParams.setHasQueriedInFound(true);
    return lazyParams;
  }

  /**
   * Convenience overload for a fixed field list; it is always lazy and wraps the list and size in
   * a constant calculator.
   */
  public static FilterParams createFilterParams(BaseField filterGroup, final Iterable<IFilterField> foundFields, Entity project, Entity me, ParseResult parseResult, int maxShow, final int foundValuesSize) {
    return createFilterParams(filterGroup, project, me, parseResult, maxShow, true, new _FunctionTypes._return_P0_E0<Tuples._2<Iterable<IFilterField>, Integer>>() {
      @Override
      public Tuples._2<Iterable<IFilterField>, Integer> invoke() {
        return MultiTuple.<Iterable<IFilterField>, Integer>from(foundFields, foundValuesSize);
      }
    });
  }

  private static boolean onLoadMore(Set<FilterParam> res, BaseField filterGroup, Map<String, Iterable<IFilterField>> foundFields, Entity project, Entity user, ParseResult parseResult, int maxShow) {
    // Values the parse result searched for within this filter group; each group is checked against
    // them.
    final Set<IFilterField> queriedValues = SetSequence.fromSet(new HashSet<IFilterField>());
    parseResult.collectSearchedValues(filterGroup, queriedValues);
    boolean hasQueriedInFound = false;
    // Only the first maxShow names, in map order, become FilterParams, and the returned flag is an
    // OR over those shown groups only.
    for (String fieldName : SetSequence.fromSet(MapSequence.fromMap(foundFields).keySet()).take(maxShow)) {
      Iterable<IFilterField> fields = MapSequence.fromMap(foundFields).get(fieldName);
      final boolean queriedInFound = Sequence.fromIterable(fields).any(new IWhereFilter<IFilterField>() {
        @Override
        public boolean accept(IFilterField it) {
          return queriedValues.contains(it);
        }
      });
      FilterParam filterParam = new FilterParam(filterGroup, queriedInFound, true, fields, parseResult, project, user);
      res.add(filterParam);
      hasQueriedInFound = hasQueriedInFound || queriedInFound;
    }
    return hasQueriedInFound;
  }
}
