// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

/**
 * Job processor that runs its jobs on the threads of another processor; the jobs still belong to
 * this one, so its hooks and exception handler apply to them.
 */
public class DelegatingJobProcessor<T extends JobProcessor> extends JobProcessor {

    protected final T delegate;

    public DelegatingJobProcessor(final T delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean queue(final Job job, final Priority priority) {
        if (job.getProcessor() == null) {
            job.setProcessor(this);
        }
        return delegate.queue(job, priority);
    }

    @Override
    public Job queueAt(final Job job, final long millis) {
        if (job.getProcessor() == null) {
            job.setProcessor(this);
        }
        return delegate.queueAt(job, millis);
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void finish() {
        delegate.finish();
    }

    @Override
    public boolean isFinished() {
        return delegate.isFinished();
    }

    @Override
    public int pendingJobs() {
        return delegate.pendingJobs();
    }

    @Override
    public int pendingTimedJobs() {
        return delegate.pendingTimedJobs();
    }

    @Override
    public boolean isCurrentThread() {
        return delegate.isCurrentThread();
    }

    @Override
    public int getThreadCount() {
        return delegate.getThreadCount();
    }
}
