/*
 * Base for jobs run by a TextIndexManagerBase acting as the job processor. Subclasses pass the
 * manager and an optional priority up to Job, and getProcessor narrows the processor type so jobs
 * can call manager methods directly.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTextIndexJob extends Job {

    protected AbstractTextIndexJob() {
    }

    protected AbstractTextIndexJob(@NotNull final TextIndexManagerBase processor) {
        super(processor);
    }

    protected AbstractTextIndexJob(@NotNull final TextIndexManagerBase processor,
                                   @NotNull final Priority priority) {
        super(processor, priority);
    }

    @Override
    public TextIndexManagerBase getProcessor() {
        return (TextIndexManagerBase) super.getProcessor();
    }
}
