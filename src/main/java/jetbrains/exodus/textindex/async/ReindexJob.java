/*
 * Rebuilds the text index at highest priority by clearing it and then queueing every entity of the
 * indexed types. Both steps run in this order within one job, and execute is final so subclasses
 * cannot change it.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public class ReindexJob extends AbstractTextIndexJob {

    public ReindexJob(@NotNull TextIndexManagerBase manager) {
        super(manager, Priority.highest);
    }

    @Override
    protected final void execute() throws Throwable {
        final TextIndexManagerBase processor = getProcessor();
        ClearIndexJob.process(processor);
        QueueUnindexedDocumentsJob.process(processor);
    }
}
