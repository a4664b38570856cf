package jetbrains.charisma.smartui.parser.date;

import java.util.TimeZone;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

/**
 * A span of time used to filter issues and comments by a date property. The span is half-open:
 * from (inclusive, null for no lower end) to (exclusive, null for no upper end), both in
 * milliseconds, computed in the time zone of the user the filter is for.
 */
public abstract class DatePeriod {
  protected DatePeriod() {
  }

  /**
   * Start of the span for the given time zone, or null.
   */
  public abstract Long getFrom(TimeZone timeZone);

  /**
   * End (exclusive) of the span for the given time zone, or null.
   */
  public abstract Long getTo(TimeZone timeZone);

  public abstract String getName(TimeZone timeZone);

  public abstract String getDescription();

  public Long getFrom() {
    return getFrom(getTimeZone(null));
  }

  public Long getTo() {
    return getTo(getTimeZone(null));
  }

  public boolean matches(Long time) {
    return matches(time, null);
  }

  public boolean matches(Long time, Entity me) {
    if (time == null) {
      return false;
    }
    TimeZone timeZone = getTimeZone(me);
    Long from = getFrom(timeZone);
    Long to = getTo(timeZone);
    return (from == null || time >= from) && (to == null || time < to);
  }

  public Iterable<Entity> filterByUpdated(Iterable<Entity> issues, Entity me) {
    return filterBy(issues, "Issue", "updated", me);
  }

  public Iterable<Entity> filterByCreated(Iterable<Entity> issues, Entity me) {
    return filterBy(issues, "Issue", "created", me);
  }

  public Iterable<Entity> filterByResolved(Iterable<Entity> issues, Entity me) {
    return filterBy(issues, "Issue", "resolved", me);
  }

  public Iterable<Entity> filterByCommented(Iterable<Entity> comments, Entity me) {
    return filterBy(comments, "IssueComment", "created", me);
  }

  protected Iterable<Entity> filterBy(Iterable<Entity> entities, String entityType, String property, Entity me) {
    TimeZone timeZone = getTimeZone(me);
    Long from = getFrom(timeZone);
    Long to = getTo(timeZone);
    return QueryOperations.query(entities, entityType, new PropertyRange(property, (from == null ? Long.MIN_VALUE : from), (to == null ? Long.MAX_VALUE : to - 1)));
  }

  /**
   * The user's time zone; the server's when there is no user.
   */
  public static TimeZone getTimeZone(Entity me) {
    if (me == null || EntityOperations.equals(me, null)) {
      return TimeZone.getDefault();
    }
    try {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).getTimeZone(me).toTimeZone();
    } catch (RuntimeException e) {
      return TimeZone.getDefault();
    }
  }
}
