// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queues jobs and runs them on its own threads, most urgent priority first and in queue order
 * within a priority, until finished.
 */
public abstract class JobProcessor {

    private static final Log log = LogFactory.getLog(JobProcessor.class);

    private volatile JobProcessorExceptionHandler exceptionHandler;

    public boolean queue(final Job job) {
        return queue(job, Priority.normal);
    }

    /**
     * False if the processor is finished or an equal job is already waiting.
     */
    public abstract boolean queue(Job job, Priority priority);

    /**
     * Runs the job at the given time (ms since the epoch). An equal job already waiting is taken
     * out and returned; else null.
     */
    public abstract Job queueAt(Job job, long millis);

    public Job queueIn(final Job job, final long delay) {
        return queueAt(job, System.currentTimeMillis() + delay);
    }

    public abstract void start();

    /**
     * Stops the threads after the jobs they are running; waiting jobs are dropped.
     */
    public abstract void finish();

    public abstract boolean isFinished();

    /**
     * Jobs waiting to run as soon as a thread is free.
     */
    public abstract int pendingJobs();

    /**
     * Jobs queued to run at a later time that are still waiting.
     */
    public abstract int pendingTimedJobs();

    public abstract boolean isCurrentThread();

    public abstract int getThreadCount();

    /**
     * Queues the job and waits until it releases its latch, checking every timeout ms that the
     * processor still runs. False if it was not queued or the processor finished first.
     */
    public boolean waitForLatchJob(final LatchJob job, final long timeout, final Priority priority) {
        try {
            job.acquireLatch();
            if (!queue(job, priority)) {
                job.release();
                return false;
            }
            while (!job.acquireLatch(timeout)) {
                if (isFinished()) {
                    return false;
                }
            }
            job.release();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void beforeProcessingJob() {
    }

    public void afterProcessingJob() {
    }

    public void beforeProcessingJobInternal() {
    }

    public void afterProcessingJobInternal() {
    }

    public void setExceptionHandler(final JobProcessorExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    void processException(final Job job, final Throwable t) {
        final JobProcessorExceptionHandler handler = exceptionHandler;
        if (handler != null) {
            try {
                handler.handle(this, job, t);
                return;
            } catch (Throwable e) {
                log.error("Exception handler failed", e);
            }
        }
        log.error("Job " + job + " failed", t);
    }
}
