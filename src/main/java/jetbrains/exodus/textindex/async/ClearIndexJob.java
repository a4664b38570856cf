/*
 * Clears the whole text index at highest priority through clearIndexImpl, logging before and
 * after. process is static so ReindexJob can run the same clearing step inside its own job.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class ClearIndexJob extends AbstractTextIndexJob {

    public ClearIndexJob(@NotNull final TextIndexManagerBase processor) {
        super(processor, Priority.highest);
    }

    @Override
    protected void execute() throws Throwable {
        process(getProcessor());
    }

    static void process(final TextIndexManagerBase manager) throws Throwable {
        // A finished manager is left as it is and nothing is logged.
        if (manager.isFinished()) {
            return;
        }
        TextIndexManagerBase.logInfo("Clearing text index...");
        manager.clearIndexImpl();
        TextIndexManagerBase.logInfo("Text index cleared.");
    }
}
