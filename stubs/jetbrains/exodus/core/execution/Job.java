// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.core.dataStructures.Priority;

/**
 * Unit of work run by a job processor. Made with a processor, a job queues itself there at once.
 * Two queued jobs that are of one class and isEqualTo each other count as one: the second is not
 * queued.
 */
public abstract class Job {

    private JobProcessor processor;
    private Priority priority = Priority.normal;
    private List<JobHandler> startingHandlers;
    private List<JobHandler> finishedHandlers;

    protected Job() {
    }

    protected Job(final JobProcessor processor) {
        this.processor = processor;
        processor.queue(this);
    }

    protected Job(final JobProcessor processor, final Priority priority) {
        this.processor = processor;
        processor.queue(this, priority);
    }

    public JobProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(final JobProcessor processor) {
        this.processor = processor;
    }

    public Priority getPriority() {
        return priority;
    }

    void setPriority(final Priority priority) {
        this.priority = priority;
    }

    protected abstract void execute() throws Throwable;

    /**
     * Called only with a job of the same class.
     */
    public boolean isEqualTo(final Job job) {
        return this == job;
    }

    public synchronized void registerJobStartingHandler(final JobHandler handler) {
        if (startingHandlers == null) {
            startingHandlers = new ArrayList<JobHandler>(1);
        }
        startingHandlers.add(handler);
    }

    public synchronized void registerJobFinishedHandler(final JobHandler handler) {
        if (finishedHandlers == null) {
            finishedHandlers = new ArrayList<JobHandler>(1);
        }
        finishedHandlers.add(handler);
    }

    /**
     * Runs the job on a worker of the given processor, inside the hooks of the processor the job
     * belongs to. Errors go to that processor's exception handler.
     */
    final void run(final JobProcessor worker) {
        final JobProcessor owner = processor == null ? worker : processor;
        try {
            owner.beforeProcessingJobInternal();
            try {
                owner.beforeProcessingJob();
                fire(startingHandlers());
                execute();
            } finally {
                try {
                    owner.afterProcessingJob();
                } finally {
                    fire(finishedHandlers());
                }
            }
        } catch (Throwable t) {
            owner.processException(this, t);
        } finally {
            try {
                owner.afterProcessingJobInternal();
            } catch (Throwable t) {
                owner.processException(this, t);
            }
        }
    }

    private synchronized List<JobHandler> startingHandlers() {
        return startingHandlers == null ? null : new ArrayList<JobHandler>(startingHandlers);
    }

    private synchronized List<JobHandler> finishedHandlers() {
        return finishedHandlers == null ? null : new ArrayList<JobHandler>(finishedHandlers);
    }

    private void fire(final List<JobHandler> handlers) {
        if (handlers != null) {
            for (final JobHandler handler : handlers) {
                handler.handle(this);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
