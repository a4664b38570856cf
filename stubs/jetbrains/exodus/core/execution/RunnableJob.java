// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

/**
 * Job that runs a Runnable.
 */
public class RunnableJob extends Job {

    private final Runnable runnable;

    public RunnableJob(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected void execute() throws Throwable {
        runnable.run();
    }

    @Override
    public String toString() {
        return "RunnableJob: " + runnable;
    }
}
