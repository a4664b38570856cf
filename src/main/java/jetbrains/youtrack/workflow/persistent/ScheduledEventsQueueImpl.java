/*
 * Concrete queue that sends a due event to a state machine. The event string is parsed into a
 * TimeEvent, and the state machine for its state field is looked up on the issue's project. The
 * event name is then passed to that state machine along with the issue. The JobProcessor given at
 * construction is the one RunnerJob is queued on.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.TimeEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduledEventsQueueImpl extends ScheduledEventsQueue {
  protected static Log log = LogFactory.getLog(ScheduledEventsQueueImpl.class);

  private final JobProcessor jobProcessor;

  public ScheduledEventsQueueImpl(JobProcessor jobProcessor) {
    this.jobProcessor = jobProcessor;
  }

  @Override
  protected void run(Entity issue, String event) {
    if (log.isDebugEnabled()) {
      log.debug("Handle time event [" + event + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]");
    }
    TimeEvent timeEvent = TimeEvent.fromString(event);
    final StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(issue, "project"), timeEvent.getStateFieldName());
    // When the project has no state machine for that field, the event is only logged as a warning;
    // RunnerJob still deletes it afterwards.
    if (stateMachine != null) {
      stateMachine.handle(timeEvent.getName(), issue);
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Can't find statemachine for field [" + timeEvent.getStateFieldName() + "]");
      }
    }
  }

  @Override
  protected JobProcessor getJobProcessor() {
    return jobProcessor;
  }
}
