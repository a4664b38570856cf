package jetbrains.charisma.persistent;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

/**
 * The "quartzThreadExecutor" bean: runs a task once, at once, on a thread of the application's
 * Quartz scheduler ("quartzScheduler"), so background work shares the scheduler's thread pool.
 */
public class QuartzThreadExecutor implements Executor {
  private static final String GROUP = "quartzThreadExecutor";
  private static final String TASK = "task";
  private final AtomicLong counter = new AtomicLong();

  public QuartzThreadExecutor() {
  }

  public void execute(Runnable task) {
    String name = "task-" + counter.incrementAndGet();
    JobDetail job = new JobDetail(name, GROUP, RunnableJob.class);
    job.getJobDataMap().put(TASK, task);
    try {
      ((Scheduler) ServiceLocator.getBean("quartzScheduler")).scheduleJob(job, new SimpleTrigger(name, GROUP, new Date()));
    } catch (SchedulerException e) {
      throw new RuntimeException("Can't run task " + task, e);
    }
  }

  /**
   * Runs the task put in its job data.
   */
  public static class RunnableJob implements Job {
    public void execute(JobExecutionContext context) throws JobExecutionException {
      try {
        ((Runnable) context.getMergedJobDataMap().get(TASK)).run();
      } catch (RuntimeException e) {
        throw new JobExecutionException(e);
      }
    }
  }
}
