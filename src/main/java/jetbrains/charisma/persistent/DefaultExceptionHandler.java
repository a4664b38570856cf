package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs what a background job threw, so the job processor goes on with the next job.
 */
public class DefaultExceptionHandler implements JobProcessorExceptionHandler {
  protected static Log log = LogFactory.getLog(DefaultExceptionHandler.class);

  public DefaultExceptionHandler() {
  }

  public void handle(JobProcessor processor, Job job, Throwable t) {
    if (log.isErrorEnabled()) {
      log.error("Job " + job + " failed", t);
    }
  }
}
