// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

/**
 * Receives what a job threw; set with JobProcessor.setExceptionHandler.
 */
public interface JobProcessorExceptionHandler {

    void handle(JobProcessor processor, Job job, Throwable t);
}
