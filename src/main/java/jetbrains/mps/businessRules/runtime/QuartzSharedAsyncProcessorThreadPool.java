package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.RunnableJob;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;

import org.quartz.SchedulerConfigException;
import org.quartz.spi.ThreadPool;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class QuartzSharedAsyncProcessorThreadPool implements ThreadPool {
  private BeanContainer beanContainer;

  public QuartzSharedAsyncProcessorThreadPool() {
  }

  /**
   * Quartz 1.8 names the pool after its scheduler; jobs run on the shared processor's threads, so
   * the names are not used.
   */
  public void setInstanceId(String schedInstId) {
  }

  public void setInstanceName(String schedName) {
  }

  /**
   * Quartz sets the configured thread count on every pool; this one runs on the shared processor,
   * whose own count getPoolSize reports.
   */
  public void setThreadCount(int threadCount) {
  }

  public int getPoolSize() {
    return QuartzJobProcessor.get().getThreadCount();
  }

  public void shutdown(boolean waitForJobsToComplete) {
  }

  public void initialize() throws SchedulerConfigException {
    // The jobs look beans up on the processor's threads: they get the container of the thread
    // that builds the scheduler.
    beanContainer = WebLocalScope.getContainer();
    QuartzJobProcessor.get().start();
  }

  /**
   * Always reports one free thread, because jobs are queued rather than run on pool threads.
   */
  public int blockForAvailableThreads() {
    return 1;
  }

  public boolean runInThread(final Runnable r) {
    // A null runnable is refused with false. Otherwise the shared processor only hands it on, at
    // lowest priority, to the Quartz job processor.
    return r != null && EntityStoreSharedAsyncProcessor.getInstance().queue(new Job() {
      protected void execute() throws Throwable {
        QuartzJobProcessor.get().queue(new RunnableJob(new Runnable() {
          public void run() {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            try {
              r.run();
            } finally {
              WebLocalScope.removeLocalBeanContainer();
            }
          }
        }));
      }
    }, Priority.lowest);
  }
}
