/*
 * A cron trigger that can register itself with the quartzScheduler bean and later remove itself.
 * Registering adds its job detail, replacing any stored job of the same name, and then schedules
 * the trigger. Destroying unschedules the trigger by its own name and group.
 */
package jetbrains.mps.businessRules.runtime.cron;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.CronTriggerBean;

public class DestroyableCronTriggerBean extends CronTriggerBean {
  public DestroyableCronTriggerBean() {
  }

  public void register() throws SchedulerException {
    Scheduler scheduler = (Scheduler)ServiceLocator.getBean("quartzScheduler");
    scheduler.addJob(this.getJobDetail(), true);
    scheduler.scheduleJob(this);
  }

  public void destroy() throws SchedulerException {
    Scheduler scheduler = (Scheduler)ServiceLocator.getBean("quartzScheduler");
    scheduler.unscheduleJob(this.getName(), this.getGroup());
  }

  public void setGroupObject(Object group) {
    this.setGroup(group.toString());
  }
}
