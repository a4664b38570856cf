/*
 * Holds the behaviour of a saved issue report: an owner's report over a project and a query, with
 * two aggregated axes, two sort orders and a cached calculator blob. Creation fills defaults, and
 * the "updated" time is stamped at creation and on each history save. Before a flush, a change to
 * the report definition clears the cache through reset, while a change to the sort orders alone
 * re-sorts the existing calculator. getCalculator reuses the serialized calculator when both the
 * blob and "lastCalculated" are present, otherwise it builds a new one.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;

import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

public class IssueReportImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueReport";

  public IssueReportImpl() {
    super();
  }
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  protected Entity _constructor(Entity owner, Entity project, String query, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    // Adds the report to the owner's "reports" and sets its "owner" back-link in one call.
    UndirectedAssociationSemantics.setManyToOne(owner, "reports", "owner", entity);
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    // Both axes start sorted by count, ascending.
    DirectedAssociationSemantics.setToOne(entity, "xSortOrder", IssueReportSortOrderImpl.COUNT_INDEX_ASC.get());
    DirectedAssociationSemantics.setToOne(entity, "ySortOrder", IssueReportSortOrderImpl.COUNT_INDEX_ASC.get());
    // Each axis gets its own fresh MatrixReportAxis, owned one-to-one by the report through the
    // "asXReport" and "asYReport" back-links.
    AggregationAssociationSemantics.setOneToOne(entity, "xReportAxis", "asXReport", jetbrains.charisma.smartui.persistent.MatrixReportAxisImpl.constructor());
    AggregationAssociationSemantics.setOneToOne(entity, "yReportAxis", "asYReport", jetbrains.charisma.smartui.persistent.MatrixReportAxisImpl.constructor());
    touch(entity);
    return entity;
  }
  @Override
  public void saveHistoryCallback(Entity entity) {
    super.saveHistoryCallback(entity);
    touch(entity);
  }
  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // New reports are skipped; only an existing report can have a cached calculation to drop or
    // re-sort.
    if (!(EntityOperations.isNew(entity))) {
      // The excluded names include the fields reset and the cache write themselves ("calculator",
      // "lastCalculated", "tooBig"), so storing a result never counts as a definition change;
      // changes inside either axis do count.
      if (EntityOperations.hasChangesExcepting((TransientEntity) entity, new String[]{"xSortOrder", "ySortOrder", "updated", "collapsed", "tooBig", "lastCalculated", "calculator"}) || EntityOperations.hasChanges((TransientEntity) AssociationSemantics.<Entity>getToOne(entity, "xReportAxis")) || EntityOperations.hasChanges((TransientEntity) AssociationSemantics.<Entity>getToOne(entity, "yReportAxis"))) {
        // the report definition changed: drop the cached calculation
        ((IssueReportImpl) DnqUtils.getPersistentClassInstance(entity, "IssueReport")).reset(entity);
      } else if (EntityOperations.hasChanges((TransientEntity) entity, new String[]{"xSortOrder", "ySortOrder"})) {
        // only the sorting changed: re-sort the existing calculation
        ReportCalculator reportCalculator = ((IssueReportImpl) DnqUtils.getPersistentClassInstance(entity, "IssueReport")).getCalculator(entity);
        // Reached only when the definition is unchanged, so when both sort and definition change,
        // the report is reset and not re-sorted.
        reportCalculator.sort(entity);
      }
    }
  }
  public void touch(final Entity entity) {

    PrimitiveAssociationSemantics.set(entity, "updated", System.currentTimeMillis());
  }
  public ReportCalculator getCalculator(final Entity entity) {
    // The compare checks that "lastCalculated" is not null; both it and the blob must be set to
    // deserialize, and an IOException is rethrown unchecked.
    if (!(DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(entity, "lastCalculated", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) && PrimitiveAssociationSemantics.getBlob(entity, "calculator") != null) {
      try {
        return ReportCalculator.deserializeCalculator(entity);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return ReportCalculator.getCalculatorFor(entity);
  }
  /**
   * After this, getCalculator takes the getCalculatorFor path, because both the blob and
   * "lastCalculated" are null.
   */
  public void reset(final Entity entity) {

    PrimitiveAssociationSemantics.setBlob(entity, "calculator", (InputStream) null);
    PrimitiveAssociationSemantics.set(entity, "lastCalculated", null);
    PrimitiveAssociationSemantics.set(entity, "tooBig", false, Boolean.class);
  }
  /**
   * Relies on run having registered the instance under "IssueReport".
   */
  public static Entity constructor(Entity owner, Entity project, String query) {
    final Entity entity = ((IssueReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, project, query, __ENTITY_TYPE__);

    return entity;
  }
}
