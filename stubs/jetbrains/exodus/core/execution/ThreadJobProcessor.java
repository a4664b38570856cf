// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

/**
 * Job processor with one thread of its own.
 */
public class ThreadJobProcessor extends JobProcessor {

    private final JobQueue jobs;

    public ThreadJobProcessor(final String name) {
        jobs = new JobQueue(this, name, 1);
    }

    @Override
    public boolean queue(final Job job, final Priority priority) {
        if (job.getProcessor() == null) {
            job.setProcessor(this);
        }
        return jobs.queue(job, priority);
    }

    @Override
    public Job queueAt(final Job job, final long millis) {
        if (job.getProcessor() == null) {
            job.setProcessor(this);
        }
        return jobs.queueAt(job, millis);
    }

    @Override
    public void start() {
        jobs.start();
    }

    @Override
    public void finish() {
        jobs.finish();
    }

    @Override
    public boolean isFinished() {
        return jobs.isFinished();
    }

    @Override
    public int pendingJobs() {
        return jobs.pending();
    }

    @Override
    public int pendingTimedJobs() {
        return jobs.pendingTimed();
    }

    @Override
    public boolean isCurrentThread() {
        return jobs.isCurrentThread();
    }

    @Override
    public int getThreadCount() {
        return 1;
    }
}
