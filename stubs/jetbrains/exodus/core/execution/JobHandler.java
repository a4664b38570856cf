// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

/**
 * Called when a job starts or finishes.
 */
public interface JobHandler {

    void handle(Job job);
}
