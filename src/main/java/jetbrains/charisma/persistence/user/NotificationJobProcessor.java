/*
 * Runs notification jobs on one named background thread, which the constructor starts with a
 * DefaultExceptionHandler. Each job is queued with a delay read from a static field: 60000 ms (60
 * s) unless setTimeToWaitBeforeSend changes it. When queuing returns an already queued
 * SendNotificationJob, the new job takes over the old job's issue and both reasons merged by
 * Reason.union.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.DefaultExceptionHandler;
import jetbrains.exodus.core.execution.Job;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class NotificationJobProcessor extends BeanContainerAwareSingleThreadDelegatingJobProcessor {

  protected static Log log = LogFactory.getLog(NotificationJobProcessor.class);
  /**
   * Static and mutable, so a change made through setTimeToWaitBeforeSend applies to every later
   * queueIn call on any instance.
   */
  private static long DEFAULT_TIME_TO_WAIT_BEFORE_SEND = 60000L;

  private NotificationJobProcessor() {
    super("NotificationJobProcessor");
    setExceptionHandler(new DefaultExceptionHandler());
    start();
  }

  // if an equal notification job is already queued, the new job takes over its issue and merged reason
  @SuppressWarnings("unchecked")
  public void queueIn(CharismaJob job) {
    // Holding the processor's monitor stops two concurrent queueIn calls from interleaving the
    // queue lookup with the field merge below.
    synchronized (this) {
      Job queuedJob = queueIn(job, DEFAULT_TIME_TO_WAIT_BEFORE_SEND);
      if (queuedJob != null && queuedJob instanceof SendNotificationJob && job instanceof SendNotificationJob) {
        SendNotificationJob newJob = (SendNotificationJob) job;
        SendNotificationJob oldJob = (SendNotificationJob) queuedJob;
        if (log.isInfoEnabled()) {
          log.info("replacing in job " + newJob + " issue " + newJob.issue + " with " + oldJob.issue + " from old job");
        }
        // The issue comes from the earlier job, and the reasons of both jobs are combined, so the
        // surviving job carries both.
        newJob.issue = oldJob.issue;
        newJob.reason = Reason.union(newJob.reason, oldJob.reason);
      }
    }
  }

  public static void setTimeToWaitBeforeSend(long time) {
    DEFAULT_TIME_TO_WAIT_BEFORE_SEND = time;
  }

  public static long getTimeToWaitBeforeSend() {
    return DEFAULT_TIME_TO_WAIT_BEFORE_SEND;
  }
}
