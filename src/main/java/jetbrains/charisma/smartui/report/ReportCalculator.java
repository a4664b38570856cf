/*
 * Builds a two-dimensional issue-count matrix for a report entity. The constructor parses the
 * report's query and applies the owner's permissions to the matching issues. A background Job then
 * counts issues for each pair of x-axis and y-axis values and builds a query string for every cell
 * and column. The static CALCULATORS map keeps one in-flight calculator per report entity and
 * drops it when the job ends. Results, including counts, query strings, columns, axis labels and
 * any exception, are stored as a gzip-compressed serialized object in the report's "calculator"
 * blob and read back by deserializeCalculator. Column order is recomputed and stored again
 * whenever the report's sort orders change.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.customfields.complex.common.BundleFieldFilterCreator;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterParams;
import jetbrains.charisma.smartui.filter.LazyLoadFilterParams;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.search.ConjunctUtil;
import jetbrains.charisma.smartui.parser.search.ErrorAnalyzer;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IncorrectQueryException;
import jetbrains.charisma.smartui.persistent.IssueReportSortOrderImpl;
import jetbrains.charisma.smartui.persistent.MatrixReportAxisImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class ReportCalculator implements Serializable {

  /**
   * Passed unchanged to LazyLoadFilterParams.createFilterParams in createParams.
   */
  private static final int MAX_SHOW = Integer.MAX_VALUE;
  /**
   * Upper bound on x-values times y-values: 101 x 100 = 10100 cells exceeds it, so calculate marks
   * the report tooBig and builds no arrays.
   */
  private static final int MAX_SIZE = 10000;
  private static final long serialVersionUID = 42L;
  /**
   * getCalculatorFor inserts here; the job's finally block and the TOO_BIG branch of start remove
   * the entry, so a later request builds a new calculator.
   */
  private static final ConcurrentHashMap<Entity, ReportCalculator> CALCULATORS = new ConcurrentHashMap<Entity, ReportCalculator>();
  protected static Log log = LogFactory.getLog(ReportCalculator.class);

  /**
   * Indexed by Column.index, the position given at creation, so lookups stay valid after the
   * column arrays are re-sorted.
   */
  private int[][] counts;
  private String[][] queryStrings;
  private Column[] xCols;
  private Column[] yCols;
  /**
   * Not stored in the blob; deserializeCalculator reattaches the report entity.
   */
  private transient Entity report;
  /**
   * Transient field initializers do not run on deserialization, so this is null until
   * deserializeCalculator sets READY; getState also maps null to READY.
   */
  private transient volatile ReportCalculatorState state = ReportCalculatorState.NEW;
  /**
   * Serialized with the calculator, so a stored failure still makes getState report EXCEPTION
   * after deserialization.
   */
  private Exception exception;

  private transient ParseResult parseResult;
  private transient Iterable<Entity> unsortedIssues;

  /**
   * Null on a deserialized calculator, because transient initializers are skipped; every use
   * checks for null, and such a calculator sorts without locking.
   */
  private transient ReentrantLock sortLock = new ReentrantLock();

  /**
   * Volatile because the job thread writes these while progress getters read them from other
   * threads.
   */
  private transient volatile int cellsCount;
  private transient volatile int calculatedCellsCount;
  private String myXFilter;
  private String myYFilter;

  /**
   * On a parse error the calculator starts in EXCEPTION with unsortedIssues left null; otherwise
   * it stores the owner-permitted issues for the parsed query, using a fresh Context rather than
   * the one given to the parser.
   */
  private ReportCalculator(Entity report) {
    this.report = report;

    Entity owner = AssociationSemantics.getToOne(this.report, "owner");
    Entity project = AssociationSemantics.getToOne(this.report, "project");

    Context context = new Context(project);
    Parser parser = (Parser) ServiceLocator.getBean("parser");
    parseResult = parser.parse((String) PrimitiveAssociationSemantics.get(this.report, "query", String.class, null), context);
    if (Sequence.fromIterable(ErrorAnalyzer.getParseErrors(parseResult.getAST())).isNotEmpty()) {
      exception = new IncorrectQueryException();
      state = ReportCalculatorState.EXCEPTION;
    } else {
      context = new Context(project);
      UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(owner, "User");
      unsortedIssues = userImpl.applyPermissions(parseResult.getIssues(context, owner), owner);
    }
  }

  /**
   * A recorded exception takes precedence over any state value, including the READY that sort sets
   * in its finally block.
   */
  public ReportCalculatorState getState() {
    if (exception != null) {
      return ReportCalculatorState.EXCEPTION;
    }
    if (state == null) {
      return ReportCalculatorState.READY;
    }
    return state;
  }

  public Exception getException() {
    return exception;
  }

  /**
   * Uses tryLock, so it returns without sorting when another thread holds the lock. When called
   * from sort(Entity) the same thread already holds the lock, so the reentrant tryLock succeeds
   * and each of the two unlocks releases one hold.
   */
  private void sort(boolean recalculate) {
    ReportCalculatorState state = this.getState();
    if (state == ReportCalculatorState.TOO_BIG || state == ReportCalculatorState.EXCEPTION) {
      return;
    }

    if (sortLock != null && !sortLock.tryLock()) {
      return;
    }
    try {
      sort(xCols, AssociationSemantics.getToOne(this.report, "xSortOrder"));
      sort(yCols, AssociationSemantics.getToOne(this.report, "ySortOrder"));

      // Serializing after sorting persists the new column order; only calculate passes true, so
      // only a fresh calculation stamps lastCalculated.
      serialize();
      if (recalculate) {
        PrimitiveAssociationSemantics.set(this.report, "lastCalculated", Long.valueOf(System.currentTimeMillis()));
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Exception while serializing a report", e);
      }
      this.exception = e;
    } finally {
      this.state = ReportCalculatorState.READY;
      if (sortLock != null) {
        sortLock.unlock();
      }
    }
  }

  /**
   * Unlike the private overload, this blocks until the lock is free. It swaps in the updated
   * report entity and then re-sorts and re-stores the columns without changing lastCalculated.
   */
  public void sort(Entity updatedReport) {
    if (sortLock != null) {
      sortLock.lock();
    }
    try {
      this.report = updatedReport;
      sort(false);
    } finally {
      if (sortLock != null) {
        sortLock.unlock();
      }
    }
  }

  /**
   * The multiplier is 1 only for COUNT_INDEX_ASC and DISPLAY_NAME_ASC. Any other order, including
   * null, compares naturalSortIndex unless it is one of the two count orders. Example: sizes 5 and
   * 3 under COUNT_INDEX_DESC give -1*(5-3) = -2, so the size-5 column comes first.
   */
  private void sort(Column[] toBeSorted, final Entity sortOrder) {
    if (toBeSorted == null) {
      return;
    }
    final int namelyOrder = EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.COUNT_INDEX_ASC.get()) || EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.DISPLAY_NAME_ASC.get()) ? 1 : -1;
    final boolean byCount = EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.COUNT_INDEX_ASC.get()) || EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.COUNT_INDEX_DESC.get());
    Arrays.sort(toBeSorted, new Comparator<Column>() {
      public int compare(Column c0, Column c1) {
        return namelyOrder * (byCount ? c0.getSize() - c1.getSize() : c0.naturalSortIndex - c1.naturalSortIndex);
      }
    });
  }

  /**
   * Maps each param's filter group to a one-element set holding its field; a later param with the
   * same group replaces an earlier one. ConjunctUtil then combines these values with the parsed
   * query's AST.
   */
  private String getQueryString(final FilterParam... param) {
    Map<BaseField, Set<IFilterField>> values = MapSequence.fromMap(new LinkedHashMap<BaseField, Set<IFilterField>>());
    for (FilterParam p : param) {
      MapSequence.fromMap(values).put(p.getFilterGroup(), (Set<IFilterField>) SetSequence.fromSetAndArray(new HashSet<IFilterField>(), p.getFilterField()));
    }
    return ConjunctUtil.conjunct(parseResult.getAST(), values);
  }

  public int getCount(ReportCalculator.Column x, ReportCalculator.Column y) {
    return counts[x.index][y.index];
  }

  public String getQuery(ReportCalculator.Column x, ReportCalculator.Column y) {
    return queryStrings[x.index][y.index];
  }

  public boolean xParamsNotEmpty() {
    return xCols != null && xCols.length > 0;
  }

  public boolean yParamsNotEmpty() {
    return yCols != null && yCols.length > 0;
  }

  public Iterable<Column> getXColumns() {
    return Sequence.fromArray(xCols);
  }

  public Iterable<Column> getYColumns() {
    return Sequence.fromArray(yCols);
  }

  /**
   * Synchronized so concurrent callers cannot both move the calculator into CALCULATING. The
   * logged-in user is captured here because the job body runs on the job processor's thread.
   */
  private synchronized void start() {
    ReportCalculatorState state = this.getState();
    if (state == ReportCalculatorState.CALCULATING) {
      return;
    } else if (state == ReportCalculatorState.TOO_BIG) {
      CALCULATORS.remove(report);
      return;
    }
    this.state = ReportCalculatorState.CALCULATING;
    this.cellsCount = 0;
    this.calculatedCellsCount = 0;
    final Entity loggedInUser = CurrentUserResidence.getResident();

    new Job((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("reportJobProcessor")) {
      protected void execute() throws Throwable {
        // The session is committed or aborted only if this job opened it, that is, when no
        // transient session was current.
        boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("execute_0");
        try {
          try {
            // A calculator whose query failed to parse skips calculate and only stores itself, so
            // the IncorrectQueryException is persisted in the blob.
            if (ReportCalculator.this.getState() == ReportCalculatorState.EXCEPTION) {
              ReportCalculator.this.serialize();
            } else {
              try {
                //считаем от имени того пользователя, который запустил расчёт.
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(loggedInUser);
                ReportCalculator.this.calculate();
              } finally {
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
              }
            }
          } catch (Exception e) {
            // Keeps the first recorded exception, for example one already caught and stored by
            // sort.
            if (ReportCalculator.this.exception == null) {
              ReportCalculator.this.exception = e;
            }
            if (ReportCalculator.log.isWarnEnabled()) {
              log.warn("Exception while calculating a report", e);
            }
            PrimitiveAssociationSemantics.set(ReportCalculator.this.report, "lastCalculated", Long.valueOf(System.currentTimeMillis()));
            ReportCalculator.this.serialize();
          } finally {
            // Runs on success and on failure, so a finished or failed calculation never blocks the
            // next getCalculatorFor from starting a new one.
            CALCULATORS.remove(ReportCalculator.this.report);
          }
        } catch (Throwable error) {
          if (ownsTransientSession) {
            TransientStoreUtil.abort(error, transientSession);
          }
          if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
          }
          throw new RuntimeException(error);
        } finally {
          if (ownsTransientSession) {
            TransientStoreUtil.commit(transientSession);
          }
        }

      }
    };
  }

  /**
   * Asks the field for the values used among the report's issues. It returns null when that count
   * is zero, and calculate then builds no matrix.
   */
  private FilterParams createParams(@NotNull BaseField field, Entity user) {
    Iterable<Entity> issues = unsortedIssues;

    Entity project = AssociationSemantics.getToOne(report, "project");
    Tuples._2<Iterable<IFilterField>, Integer> values = field.getUsedValues(issues, null, project, user);
    if (values._1() > 0) {
      return LazyLoadFilterParams.createFilterParams(field, values._0(), project, user, parseResult, MAX_SHOW, values._1());
    }
    return null;
  }

  /**
   * If either axis is missing or has no values, the arrays stay null, but sort(true) still stamps
   * lastCalculated and serializes. Example: 3 x-values and 4 y-values give cellsCount 12, a 3x4
   * counts array, 3 x-columns and 4 y-columns.
   */
  private void calculate() {
    state = ReportCalculatorState.CALCULATING;
    Entity owner = AssociationSemantics.getToOne(report, "owner");
    FilterParams xParams = this.loadParams(AssociationSemantics.getToOne(report, "xReportAxis"), owner);
    FilterParams yParams = this.loadParams(AssociationSemantics.getToOne(report, "yReportAxis"), owner);

    if (xParams != null && yParams != null) {
      Set<FilterParam> xFound = xParams.getFoundParams();
      Set<FilterParam> yFound = yParams.getFoundParams();
      int xSize = SetSequence.fromSet(xFound).count();
      int ySize = SetSequence.fromSet(yFound).count();

      this.cellsCount = xSize * ySize;
      if (this.cellsCount > MAX_SIZE) {
        if (log.isInfoEnabled()) {
          UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(owner, "User");
          log.info("Too big report requested by " + userImpl.getVisibleNameWithLogin(owner));
        }
        this.state = ReportCalculatorState.TOO_BIG;
        PrimitiveAssociationSemantics.set(this.report, "tooBig", Boolean.valueOf(true), Boolean.class);
        return;
      }

      SizeUtil sizeUtil = (SizeUtil) ServiceLocator.getBean("sizeUtil");
      this.counts = new int[xSize][ySize];
      this.queryStrings = new String[xSize][ySize];
      this.xCols = new Column[xSize];
      this.yCols = new Column[ySize];
      int xCounter = 0;
      for (final FilterParam xParam : SetSequence.fromSet(xFound)) {
        int yCounter = 0;
        // The x intersection is computed once per x-value and reused for every y-value in the
        // inner loop.
        Iterable<Entity> xIssues = QueryOperations.intersect(this.unsortedIssues, xParam.getIssuesFilter());

        int c = sizeUtil.getSize(xIssues);
        this.xCols[xCounter] = new ReportCalculator.Column(xParam, c, xCounter);
        // The label is taken from the first parameter processed and is never overwritten
        // afterwards.
        if (StringUtils.isEmpty(getXFilter())) {
          setXFilter(xParam.getFilterGroup().getPresentation());
        }

        for (FilterParam yParam : SetSequence.fromSet(yFound)) {
          Iterable<Entity> gridItem;

          gridItem = QueryOperations.intersect(xIssues, yParam.getIssuesFilter());

          int size = sizeUtil.getSize(gridItem);
          this.counts[xCounter][yCounter] = size;
          this.queryStrings[xCounter][yCounter] = this.getQueryString(xParam, yParam);
          if (StringUtils.isEmpty(getYFilter())) {
            setYFilter(yParam.getFilterGroup().getPresentation());
          }

          // A y-column is created in the first x row with that row's count, and later rows add to
          // it. Example: counts 2, 5 and 1 across three x rows give a size of 8.
          if (this.yCols[yCounter] == null) {
            this.yCols[yCounter] = new ReportCalculator.Column(yParam, size, yCounter);
          } else {
            this.yCols[yCounter].setSize(this.yCols[yCounter].getSize() + size);
          }
          ++yCounter;
          ++this.calculatedCellsCount;
        }
        ++xCounter;
      }
      // Sorts the arrays in place; each Column.index is unchanged, so count and query lookups
      // still work.
      fillNaturalOrderIndex(xCols);
      fillNaturalOrderIndex(yCols);
    }

    this.sort(true);

  }

  /**
   * Writes each column's position in natural order, which the sort comparator uses for every order
   * that is not by count.
   */
  private void fillNaturalOrderIndex(Column[] cols) {
    Arrays.sort(cols, new NaturalComparator());
    for (int i = 0; i < cols.length; i++) {
      cols[i].naturalSortIndex = i;
    }
  }

  /**
   * First tries a keyWordBundle comparator for the first tree key of the first column's group that
   * has one. Next it orders bundle fields by descending ordinal: ordinals 3 and 1 give 1-3 = -2,
   * so the ordinal-3 column comes first. Otherwise it sorts by display name ascending, with null
   * names after non-null ones.
   */
  private static class NaturalComparator implements Comparator<Column> {
    public NaturalComparator() {
    }

    public int compare(Column column0, Column column1) {
      FilterParam firstParam = column0.param;
      FilterParam secondParam = column1.param;
      final Comparator c = (Comparator) Sequence.fromIterable(((Iterable<String>) firstParam.getFilterGroup().getTreeKeys())).select(new ISelector<String, Comparator>() {
        public Comparator select(String it) {
          return (((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"))).getComparator(it);
        }
      }).findFirst(new IWhereFilter<Comparator>() {
        public boolean accept(Comparator it) {
          return it != null;
        }
      });
      if (c != null) {
        return c.compare(firstParam.getFilterField(), secondParam.getFilterField());
      }
      IFilterField firstFilterField = firstParam.getFilterField();
      IFilterField secondFilterField = secondParam.getFilterField();
      if (firstFilterField instanceof BundleFieldFilterCreator && secondFilterField instanceof BundleFieldFilterCreator) {
        Entity firstField = DnqUtils.cast(firstFilterField.getFilterValue(), "Field");
        Entity secondField = DnqUtils.cast(secondFilterField.getFilterValue(), "Field");
        return ((Integer) PrimitiveAssociationSemantics.get(secondField, "ordinal", Integer.class, null)).intValue() - ((Integer) PrimitiveAssociationSemantics.get(firstField, "ordinal", Integer.class, null)).intValue();
      }
      String firstName = firstParam.getDisplayName();
      String secondName = secondParam.getDisplayName();
      if (secondName == null) {
        return firstName == null ? 0 : -1;
      }
      if (firstName == null) {
        return 1;
      }
      return -secondName.compareTo(firstName);
    }
  }

  /**
   * Returns null when the axis is null, when the axis has no field, or when createParams finds no
   * values.
   */
  private FilterParams loadParams(Entity axis, final Entity user) {
    MatrixReportAxisImpl matrixReportAxisImpl;
    FilterParams result = null;
    if (!EntityOperations.equals(axis, null)) {
      matrixReportAxisImpl = (MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(axis, "MatrixReportAxis");
      BaseField field = matrixReportAxisImpl.getField(axis);
      if (field != null) {
        result = this.createParams(field, user);
        if (result != null) {
          SetSequence.fromSet(result.getFoundParams()).visitAll(new IVisitor<FilterParam>() {
            public void visit(FilterParam it) {
              it.getIssuesFilter();
            }
          });
        }
      }
    }
    return result;
  }

  /**
   * The stream is closed before toByteArray so the gzip trailer is written. Transient fields,
   * including the report, lock, progress counters and Column.param, are not stored.
   */
  private void serialize() throws Exception {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(byteOut));
    out.writeObject(this);
    out.flush();
    out.close();
    PrimitiveAssociationSemantics.setBlob(report, "calculator", new ByteArrayInputStream(byteOut.toByteArray()));
  }

  public int getCellCount() {
    return this.cellsCount;
  }

  public int getCalculatedCellCount() {
    return this.calculatedCellsCount;
  }

  public String getXFilter() {
    return myXFilter;
  }

  private void setXFilter(String value) {
    myXFilter = value;
  }

  public String getYFilter() {
    return myYFilter;
  }

  private void setYFilter(String value) {
    myYFilter = value;
  }

  /**
   * An inner class, so serializing a Column also writes the enclosing calculator. param is
   * transient, so a deserialized column can be ordered only by size or naturalSortIndex.
   */
  public class Column implements Serializable {
    int index;
    int naturalSortIndex;
    transient FilterParam param;
    private String myQueryString;
    private int mySize;
    private String myDisplayName;

    /**
     * The query string combines the report's query with this single parameter.
     */
    public Column(FilterParam param, int size, int index) {
      this.setQueryString(ReportCalculator.this.getQueryString(new FilterParam[]{param}));
      this.setSize(size);
      this.index = index;
      this.setDisplayName(param.getDisplayName());
      this.param = param;
    }

    public String getQueryString() {
      return myQueryString;
    }

    private void setQueryString(String value) {
      myQueryString = value;
    }

    public int getSize() {
      return mySize;
    }

    public void setSize(int value) {
      mySize = value;
    }

    public String getDisplayName() {
      return myDisplayName;
    }

    private void setDisplayName(String value) {
      myDisplayName = value;
    }
  }

  /**
   * Reattaches the report and marks the calculator READY. parseResult, unsortedIssues and each
   * Column.param stay null after this.
   */
  public static ReportCalculator deserializeCalculator(Entity report) throws IOException {
    ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(report, "calculator")));
    try {
      ReportCalculator reportCalculator = ((ReportCalculator) in.readObject());
      reportCalculator.report = report;
      reportCalculator.state = ReportCalculatorState.READY;
      return reportCalculator;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } finally {
      in.close();
    }
  }

  /**
   * A new calculator is always constructed, which parses the query, but putIfAbsent keeps any
   * existing entry and the new one is discarded. start returns at once if the kept calculator is
   * already CALCULATING.
   */
  public static ReportCalculator getCalculatorFor(Entity report) {
    ReportCalculator calc = new ReportCalculator(report);
    ReportCalculator c = CALCULATORS.putIfAbsent(report, calc);
    if (c != null) {
      calc = c;
    }
    calc.start();
    return calc;
  }

}
