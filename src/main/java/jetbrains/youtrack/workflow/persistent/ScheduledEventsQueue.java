/*
 * Stores timed events per issue and runs them once they fall due, through a job queued on a
 * JobProcessor. add creates or retimes the single ScheduledEvent for an issue and event name.
 * reschedule finds the earliest event and queues RunnerJob at its time. RunnerJob collects the due
 * events, hands each to the subclass's run, deletes it, and then calls reschedule for the next
 * one. Each step opens its own transient session only if none is current, and commits or aborts
 * that session itself.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

public abstract class ScheduledEventsQueue {
  /**
   * Lead time: a job run also handles events due within one minute after it starts.
   */
  private static Period EPS = Period.minutes(1);
  /**
   * Upper bound on events taken in one job run; the rest stay stored and are reached through the
   * reschedule that ends the run.
   */
  private static int MAX_EVENTS_ONE_HANDLE = 1000;

  protected static Log log = LogFactory.getLog(ScheduledEventsQueue.class);

  /**
   * A single job instance, reused for every queueAt call.
   */
  private final RunnerJob job;

  protected ScheduledEventsQueue() {
    this.job = new RunnerJob();
  }

  protected abstract void run(final Entity issue, String event);

  protected abstract JobProcessor getJobProcessor();

  public void add(final Entity issue, final Long time, final String event) {
    boolean myOwnSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("add_0");
    try {
      // There is at most one event per issue and event name: if one exists only its time is moved,
      // so adding the same event twice leaves one entity holding the latest time.
      final Entity scheduledEvent = QueryOperations.getFirst(QueryOperations.query(null, "ScheduledEvent", new And(new LinkEqual("issue", issue), new PropertyEqual("event", event))));
      if (EntityOperations.equals(scheduledEvent, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Add new schedule event [" + event + "] at [" + DateTimeOperations.print(DateTimeOperations.convert(time, DateTimeZone.getDefault()), DateTimeFormat.longDateTime(), null) + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]");
        }
        ScheduledEventImpl.constructor(issue, time, event);
      } else {
        PrimitiveAssociationSemantics.set(scheduledEvent, "time", time);
      }
    } catch (Throwable failure) {
      // Commit and abort happen only when this call opened the session; inside a caller's session
      // the caller decides. Checked failures are rethrown wrapped in a RuntimeException.
      if (myOwnSession) {
        TransientStoreUtil.abort(failure, session);
      }
      if (failure instanceof RuntimeException) {
        throw (RuntimeException) failure;
      }
      throw new RuntimeException(failure);
    } finally {
      if (myOwnSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  private Entity findMin() {
    // Sorted by time ascending, so the first entity is the event due soonest, or null when none
    // are stored.
    return QueryOperations.getFirst(QueryOperations.query(QueryOperations.queryGetAll("ScheduledEvent"), "ScheduledEvent", new SortByProperty(null, "time", true)));
  }

  public void reschedule() {
    boolean myOwnSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("reschedule_0");
    try {
      Entity event = findMin();
      if (!EntityOperations.equals(event, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Reschedule next nearest time event [" + (String) PrimitiveAssociationSemantics.get(event, "event", String.class, null) + "] at [" + DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(event, "time", null), DateTimeZone.getDefault()), DateTimeFormat.longDateTime(), null) + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(event, "issue"), "Issue")).getId(AssociationSemantics.getToOne(event, "issue")) + "]");
        }
        // Queues the shared job at the earliest event's time; nothing is queued when no events are
        // stored.
        getJobProcessor().queueAt(this.job, (Long) PrimitiveAssociationSemantics.get(event, "time", null));
      }
    } catch (Throwable failure) {
      if (myOwnSession) {
        TransientStoreUtil.abort(failure, session);
      }
      if (failure instanceof RuntimeException) {
        throw (RuntimeException) failure;
      }
      throw new RuntimeException(failure);
    } finally {
      if (myOwnSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  public class RunnerJob extends Job {
    private RunnerJob() {
    }

    protected void execute() throws Throwable {
      // Due events are handled in batches of 100, and each batch commits in its own session, so
      // batches that finished stay committed.
      final int bagSize = 100;
      // Example: for a run started at 12:00:00 the threshold is 12:01:00, and the range ends at
      // previousLess of it, so an event due at 12:00:30 is handled in this run.
      final Long treshold = DateTimeArithmetics.plus(System.currentTimeMillis(), EPS);
      final List<Entity> events;
      long size;
      {
        boolean myOwnSession = DnqUtils.getCurrentTransientSession() == null;
        final TransientStoreSession session = DnqUtils.beginTransientSession("execute_0");
        try {
          // The list is built once in this first session and reused across the batch sessions
          // below.
          events = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(QueryOperations.query(null, "ScheduledEvent", new PropertyRange("time", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(treshold, Long.class))), "ScheduledEvent", new SortByProperty(null, "time", true)), MAX_EVENTS_ONE_HANDLE)).toListSequence();
          size = QueryOperations.getSize(events);
        } catch (Throwable failure) {
          if (myOwnSession) {
            TransientStoreUtil.abort(failure, session);
          }
          if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
          }
          throw new RuntimeException(failure);
        } finally {
          if (myOwnSession) {
            TransientStoreUtil.commit(session);
          }
        }
      }
      // Example: 250 due events give batches starting at 0, 100 and 200, and the last batch holds
      // 50.
      for (int i = 0; i < size; i += bagSize) {
        boolean myOwnSession = DnqUtils.getCurrentTransientSession() == null;
        final TransientStoreSession session = DnqUtils.beginTransientSession("execute_1");
        try {
          for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(events, i), bagSize))) {
            // An error from run is logged and the event is still removed, so a failing event is
            // not retried.
            try {
              ScheduledEventsQueue.this.run(AssociationSemantics.getToOne(event, "issue"), (String) PrimitiveAssociationSemantics.get(event, "event", String.class, null));
            } catch (Exception e) {
              if (ScheduledEventsQueue.log.isErrorEnabled()) {
                ScheduledEventsQueue.log.error("Error while handling time event", e);
              }
            }
            EntityOperations.remove(event);
          }
        } catch (Throwable failure) {
          if (myOwnSession) {
            TransientStoreUtil.abort(failure, session);
          }
          if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
          }
          throw new RuntimeException(failure);
        } finally {
          if (myOwnSession) {
            TransientStoreUtil.commit(session);
          }
        }
      }
      // After all batches, queues the job for the next remaining event, including any left over
      // beyond MAX_EVENTS_ONE_HANDLE.
      reschedule();
    }
  }

}
