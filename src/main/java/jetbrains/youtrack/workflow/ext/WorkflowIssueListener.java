package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.businessRules.runtime.TransactionalExecutor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorListener;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
import jetbrains.youtrack.workflow.model.StatelessRule;
import jetbrains.youtrack.workflow.persistent.RuleListener;
import jetbrains.youtrack.workflow.persistent.ScheduledEventsQueue;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Runs the workflow rules attached to an issue's project when the issue is saved, before the
 * changes are flushed: state machines put a new issue into its initial state and check direct
 * changes of their fields, and stateless rules run their actions. A rule that refuses the change
 * throws, and the flush fails. It also keeps the Quartz jobs of scheduled rules in step with the
 * loaded rules. Threads may ask to be ignored (drafts, bulk changes).
 */
public class WorkflowIssueListener extends EntityAdapter<Entity> implements RuleListener, ServiceLocatorListener, DisposableBean {
  private static final Log log = LogFactory.getLog(WorkflowIssueListener.class);

  private final ThreadLocal<int[]> ignoreCount = new ThreadLocal<int[]>();
  private boolean installed;

  public WorkflowIssueListener() {
  }

  /**
   * Listens to issues and to rule loading, schedules the scheduled rules already stored and queues
   * the stored time events.
   */
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Issue", this);
    WorkflowRuleImpl.addRuleListener(this);
    installed = true;
    Executor executor = (Executor) ServiceLocator.getOptionalBean("transactionalRuleExecutor");
    try {
      (executor != null ? executor : new TransactionalExecutor()).execute(new Runnable() {
        public void run() {
          for (Entity ruleEntity : Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).toListSequence()) {
            Rule rule = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(ruleEntity, "WorkflowRule")).getRule(ruleEntity);
            if (rule != null) {
              addedRule(rule);
            }
          }
          // Time events stored before a restart are queued again.
          ScheduledEventsQueue queue = (ScheduledEventsQueue) ServiceLocator.getOptionalBean("scheduledEventsQueue");
          if (queue != null) {
            queue.reschedule();
          }
        }
      });
    } catch (RuntimeException e) {
      // The application still starts; the rules are scheduled when they are next loaded.
      log.error("Can't schedule the stored workflow rules and time events", e);
    }
  }

  public List<String> getDependeeNames() {
    return Arrays.asList("quartzStartup", "initModelMetaData");
  }

  public void destroy() {
    if (installed) {
      EventsMultiplexer.removeListenerSafe("Issue", this);
      WorkflowRuleImpl.removeRuleListener(this);
      installed = false;
    }
  }

  public void addedRule(Rule rule) {
    if (rule instanceof StatelessOnScheduleRule) {
      ((StatelessOnScheduleRule) rule).schedule();
    }
  }

  public void removedRule(Rule rule) {
    if (rule instanceof StatelessOnScheduleRule) {
      ((StatelessOnScheduleRule) rule).unschedule();
    }
  }

  @Override
  public void addedSyncBeforeFlush(Entity added) {
    process(added, null);
  }

  @Override
  public void updatedSyncBeforeFlush(Entity old, Entity current) {
    process(current, old);
  }

  /**
   * Puts the issue into the initial state of each state machine of its project whose field is
   * empty.
   */
  public void initializeStateMachines(Entity issue) {
    EventContext context = new EventContext(issue);
    for (StateMachine stateMachine : getStateMachines(issue)) {
      stateMachine.initialize(context);
    }
  }

  /**
   * Queues the time events of the issue's current states.
   */
  public void planStatemachineTimeEvents(Entity issue) {
    EventContext context = new EventContext(issue);
    for (StateMachine stateMachine : getStateMachines(issue)) {
      stateMachine.planTimeEvents(context);
    }
  }

  /**
   * Workflow rules are not run for changes made on this thread until a matching
   * removeIgnoreThread. Calls nest.
   */
  public void addIgnoreThread() {
    int[] count = ignoreCount.get();
    if (count == null) {
      count = new int[1];
      ignoreCount.set(count);
    }
    count[0]++;
  }

  public void removeIgnoreThread() {
    int[] count = ignoreCount.get();
    if (count != null && --count[0] <= 0) {
      ignoreCount.remove();
    }
  }

  public boolean isIgnoreThread() {
    int[] count = ignoreCount.get();
    if (count != null && count[0] > 0) {
      return true;
    }
    RuleEngine ruleEngine = (RuleEngine) ServiceLocator.getOptionalBean("ruleEngine");
    return ruleEngine != null && ruleEngine.isIgnoreThread();
  }

  /**
   * Drafts and removed issues are left alone. old is null for a new issue.
   */
  private void process(Entity issue, Entity old) {
    if (isIgnoreThread() || EntityOperations.isRemoved(issue) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
      return;
    }
    Entity project = AssociationSemantics.getToOne(issue, "project");
    if (EntityOperations.equals(project, null)) {
      return;
    }
    EventContext context = new EventContext(issue);
    for (Rule rule : getRules(project)) {
      if (rule instanceof StateMachine) {
        if (old == null) {
          ((StateMachine) rule).initialize(context);
        } else {
          ((StateMachine) rule).handleFieldChange(context, old);
        }
      } else if (rule instanceof StatelessRule) {
        if (log.isDebugEnabled()) {
          log.debug("Run workflow rule " + rule);
        }
        rule.handle(null, context);
      }
    }
  }

  private static List<Rule> getRules(Entity project) {
    List<Rule> rules = new ArrayList<Rule>();
    for (Entity ruleEntity : Sequence.fromIterable(WorkflowRuleImpl.getAttached(project)).toListSequence()) {
      Rule rule = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(ruleEntity, "WorkflowRule")).getRule(ruleEntity);
      if (rule != null) {
        rules.add(rule);
      }
    }
    return rules;
  }

  private static List<StateMachine> getStateMachines(Entity issue) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    List<StateMachine> result = new ArrayList<StateMachine>();
    if (!(EntityOperations.equals(project, null))) {
      for (StateMachine stateMachine : WorkflowRuleImpl.getStateMachines(project)) {
        result.add(stateMachine);
      }
    }
    return result;
  }
}
