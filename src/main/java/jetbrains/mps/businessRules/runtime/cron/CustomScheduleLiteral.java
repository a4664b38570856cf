/*
 * Base for a cron schedule whose expression a subclass supplies. When the service locator finishes
 * initializing, reschedule copies the current expression into the injected Quartz trigger and
 * hands that trigger to the scheduler bean again. setTrigger must be called before reschedule or
 * unschedule, because both read the trigger without a null check. Scheduler failures are only
 * logged in reschedule, but are rethrown unchecked in unschedule.
 */
package jetbrains.mps.businessRules.runtime.cron;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.CronTriggerBean;

public abstract class CustomScheduleLiteral implements ServiceLocatorListener {
  /**
   * getDependeeNames returns these names, and every instance shares this one static list.
   */
  private static List<String> dependees = ListSequence.fromListAndArray(new LinkedList<String>(), "quartzStartup", "initModelMetaData", "initWebApplication");
  protected static Log log = LogFactory.getLog(CustomScheduleLiteral.class);
  private CronTriggerBean myTrigger;

  public CustomScheduleLiteral() {
  }

  public abstract String getCronExpression();

  public void onAfterInit() {
    reschedule();
  }

  public void unschedule() {
    try {
      CronTriggerBean t = getTrigger();
      Scheduler scheduler = (Scheduler)ServiceLocator.getBean("quartzScheduler");
      scheduler.unscheduleJob(t.getName(), t.getGroup());
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  public void reschedule() {
    final CronTriggerBean t = getTrigger();
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          // A ParseException from a bad expression is wrapped unchecked. When no executor bean is
          // present, it escapes reschedule before the scheduler is touched.
          t.setCronExpression(getCronExpression());
        } catch (ParseException e) {
          throw new RuntimeException(e);
        }
      }
    };
    // If a bean named transactionalRuleExecutor is configured, it runs the expression update;
    // otherwise the update runs directly on the calling thread.
    Executor executor = (Executor)ServiceLocator.getOptionalBean("transactionalRuleExecutor");
    if (executor == null) {
      runnable.run();
    } else {
      executor.execute(runnable);
    }
    String jobName = t.getJobName();
    try {
      Scheduler scheduler = (Scheduler)ServiceLocator.getBean("quartzScheduler");
      Date rescheduleJob = scheduler.rescheduleJob(t.getName(), t.getGroup(), t);
      // Quartz returns null from rescheduleJob when it finds no trigger with this name and group;
      // that case is logged as an error rather than thrown.
      if (rescheduleJob == null) {
        if (log.isErrorEnabled()) {
          log.error("Cron job " + jobName + " can't be rescheduled!");
        }
      } else if (log.isInfoEnabled()) {
        log.info("Cron job " + jobName + " rescheduled at " + rescheduleJob.toString());
      }
    } catch (SchedulerException e) {
      if (log.isErrorEnabled()) {
        log.error("Cron job " + jobName + " can't be rescheduled!", e);
      }
    } catch (UnsupportedOperationException u) {
      if (log.isErrorEnabled()) {
        log.error("Cron job " + jobName + " can't be rescheduled!", u);
      }
    }
  }

  public List<String> getDependeeNames() {
    return dependees;
  }

  public CronTriggerBean getTrigger() {
    return myTrigger;
  }

  public void setTrigger(CronTriggerBean value) {
    myTrigger = value;
  }
}
