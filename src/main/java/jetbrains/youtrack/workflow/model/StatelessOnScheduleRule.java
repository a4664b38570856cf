package jetbrains.youtrack.workflow.model;

import jetbrains.charisma.service.UserService;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.text.ParseException;
import java.util.concurrent.Executor;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.TransactionalExecutor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * A rule run on a cron schedule: each time, its action runs on every issue of the attached
 * projects that its guard allows. The schedule is a Quartz job named after the rule's qualified
 * name, in the group "workflow".
 */
public class StatelessOnScheduleRule extends Rule {
  public static final String JOB_GROUP = "workflow";
  private static final String RULE_KEY = "rule";

  private final String cronExpression;
  private final Guard guard;
  private final Action action;

  public StatelessOnScheduleRule(String name, String cronExpression, Guard guard, Action action) {
    super(name);
    // Checked here, so that a script with a bad expression is refused when it is uploaded.
    try {
      new org.quartz.CronExpression(cronExpression);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Wrong cron expression [" + cronExpression + "]: " + e.getMessage());
    }
    this.cronExpression = cronExpression;
    this.guard = guard;
    this.action = action;
  }

  public String getCronExpression() {
    return cronExpression;
  }

  /**
   * Runs on one issue; true when the action ran.
   */
  public boolean handle(Event event, EventContext context) {
    try {
      return StatelessRule.runGuarded(guard, action, context);
    } catch (RuntimeException e) {
      throw wrapRuntimeException(e, context);
    }
  }

  /**
   * Runs on every reported issue of the projects the rule entity is attached to, in the current
   * session. A failure on one issue is logged and the others still run. Returns the issues the
   * action ran on.
   */
  public int runOnSchedule(Entity ruleEntity) {
    int count = 0;
    for (Entity project : Sequence.fromIterable((Iterable<Entity>) new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ruleEntity, "projects"))).toListSequence()) {
      for (Entity issue : Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("project", project))).toListSequence()) {
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
          continue;
        }
        try {
          if (handle(null, new EventContext(issue))) {
            count++;
          }
        } catch (RuntimeException e) {
          if (log.isErrorEnabled()) {
            log.error("Scheduled workflow rule " + fqName + " failed on an issue", e);
          }
        }
      }
    }
    return count;
  }

  /**
   * Adds or replaces the Quartz job of this rule. Without a scheduler bean nothing is scheduled.
   */
  public void schedule() {
    Scheduler scheduler = (Scheduler) ServiceLocator.getOptionalBean("quartzScheduler");
    if (scheduler == null || fqName == null) {
      return;
    }
    try {
      scheduler.deleteJob(fqName, JOB_GROUP);
      JobDetail job = new JobDetail(fqName, JOB_GROUP, RunJob.class);
      job.getJobDataMap().put(RULE_KEY, fqName);
      scheduler.scheduleJob(job, new CronTrigger(fqName, JOB_GROUP, fqName, JOB_GROUP, cronExpression));
      if (log.isInfoEnabled()) {
        log.info("Scheduled workflow rule " + fqName + " at [" + cronExpression + "]");
      }
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void unschedule() {
    Scheduler scheduler = (Scheduler) ServiceLocator.getOptionalBean("quartzScheduler");
    if (scheduler == null || fqName == null) {
      return;
    }
    try {
      scheduler.deleteJob(fqName, JOB_GROUP);
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The Quartz job: in a session of its own, finds the rule entity by qualified name and, while it
   * still holds a scheduled rule, runs it.
   */
  public static class RunJob implements Job {
    public RunJob() {
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
      final String fqName = context.getJobDetail().getJobDataMap().getString(RULE_KEY);
      Executor executor = (Executor) ServiceLocator.getOptionalBean("transactionalRuleExecutor");
      if (executor == null) {
        executor = new TransactionalExecutor();
      }
      final PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
      final boolean[] acting = {false};
      try {
        executor.execute(new Runnable() {
          public void run() {
            Entity ruleEntity = WorkflowRuleImpl.find(fqName);
            Rule rule = (EntityOperations.equals(ruleEntity, null) ? null : ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(ruleEntity, "WorkflowRule")).getRule(ruleEntity));
            if (rule instanceof StatelessOnScheduleRule) {
              // no one is signed in on this thread: the rule acts as root, up to the commit, so
              // permission checks and the issues' updatedBy have a user
              principals.setTemporaryServerPrincipal(((UserService) ServiceLocator.getBean("userService")).getRoot());
              acting[0] = true;
              ((StatelessOnScheduleRule) rule).runOnSchedule(ruleEntity);
            } else if (log.isWarnEnabled()) {
              log.warn("Scheduled workflow rule " + fqName + " is gone");
            }
          }
        });
      } catch (RuntimeException e) {
        throw new JobExecutionException(e);
      } finally {
        if (acting[0]) {
          principals.unsetTemporaryServerPrincipal();
        }
      }
    }
  }
}
