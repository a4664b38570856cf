/*
 * Turns a parsed date period into an issue filter on the updated, created, resolved or
 * commented-at date. The public filter and match calls pass the held period to private helpers
 * that branch on the field. The range calls first join this period with the right bound's period
 * into a RangeDatePeriod. For a field outside those four, the helpers return null. The name and
 * description come from the period, and the name is rendered in the current user's time zone.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.TimeZone;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.commands.ICommandValue;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class DatePeriodFilterCreator<T extends DatePeriod> extends BaseIssueFilterCreator<T> implements ICommandValue, PredefinedFieldRangeValue {
  /**
   * These are the fields this value may apply to. acceptsPredefinedField checks membership here,
   * and the set matches the four branches in the private helpers.
   */
  private static final Iterable<PredefinedField> ACCEPTABLE_FIELDS = SetSequence.fromSetAndArray(new HashSet<PredefinedField>(), PredefinedField.UPDATED, PredefinedField.CREATED, PredefinedField.RESOLVED, PredefinedField.COMMENTED_AT);

  protected DatePeriodFilterCreator(T period) {
    // No option text or description is stored and the matching start is 0, because getName and
    // getDescription compute their text from the period.
    super(period, null, null, 0);
  }

  @Override
  public BaseField getAloneFilterGroup() {
    // When no field is given, a bare date value filters on the updated date.
    return PredefinedField.UPDATED;
  }

  @Override
  public String getName() {
    return getFilterValue().getName(getTimeZone());
  }

  public TimeZone getTimeZone() {
    // Reads the current resident's user time zone and converts it to java.util.TimeZone on each
    // call, so getName follows the user's current setting.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident()).toTimeZone();
  }

  @Override
  public String getDescription() {
    return getFilterValue().getDescription();
  }

  @Override
  public String getTooltip(BaseField filterGroup) {
    return getDescription();
  }


  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return Sequence.fromIterable(ACCEPTABLE_FIELDS).contains(field);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    return filter(filterGroup, getFilterValue(), me);
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField field, Context context, Entity me) {
    return matchesIssue(it, field, getFilterValue(), me);
  }

  @Override
  public Iterable<Entity> getIssueRange(PredefinedField field, IFilterField rightBound, Context context, Entity me) {
    // A range is built only when the right bound is also a date period; this value is the left end
    // and the bound's period is the right end. Any other bound returns null.
    if (rightBound instanceof DatePeriodFilterCreator) {
      DatePeriodFilterCreator<? extends DatePeriod> right = (DatePeriodFilterCreator<? extends DatePeriod>) rightBound;
      return filter(field, new RangeDatePeriod(getFilterValue(), right.getFilterValue()), me);
    }
    return null;
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, PredefinedField field, IFilterField rightBound, Context context, Entity me) {
    if (rightBound instanceof DatePeriodFilterCreator) {
      DatePeriodFilterCreator<? extends DatePeriod> right = (DatePeriodFilterCreator<? extends DatePeriod>) rightBound;
      return matchesIssue(issue, field, new RangeDatePeriod(getFilterValue(), right.getFilterValue()), me);
    }
    return null;
  }

  private Iterable<Entity> filter(PredefinedField filterGroup, DatePeriod period, Entity me) {
    // Each branch starts from all issues and lets the period narrow them by the chosen date.
    // Commented-at is handed to IssueCommentImpl together with the period and the user entity.
    return (PredefinedField.UPDATED.equals(filterGroup) ?
        period.filterByUpdated(QueryOperations.queryGetAll("Issue"), me) :
        (PredefinedField.CREATED.equals(filterGroup) ?
            period.filterByCreated(QueryOperations.queryGetAll("Issue"), me) :
            (PredefinedField.RESOLVED.equals(filterGroup) ?
                period.filterByResolved(QueryOperations.queryGetAll("Issue"), me) :
                (PredefinedField.COMMENTED_AT.equals(filterGroup) ?
                    IssueCommentImpl.whereCommentedAt(QueryOperations.queryGetAll("Issue"), period, me) :
                    null
                )
            )
        )
    );
  }

  private Boolean matchesIssue(Entity it, PredefinedField filterGroup, DatePeriod period, Entity me) {
    if (PredefinedField.UPDATED.equals(filterGroup)) {
      // The stored timestamp is read as a Long and passed to the period; an issue that lacks the
      // property passes null to matches.
      return period.matches((Long) PrimitiveAssociationSemantics.get(it, "updated", null));
    }
    if (PredefinedField.CREATED.equals(filterGroup)) {
      return period.matches((Long) PrimitiveAssociationSemantics.get(it, "created", null));
    }
    if (PredefinedField.RESOLVED.equals(filterGroup)) {
      return period.matches((Long) PrimitiveAssociationSemantics.get(it, "resolved", null));
    }
    if (PredefinedField.COMMENTED_AT.equals(filterGroup)) {
      return IssueCommentImpl.isCommentedAt(it, period, me);
    }
    // Any field outside the four accepted ones gives null here, as it does in filter.
    return null;
  }

}
