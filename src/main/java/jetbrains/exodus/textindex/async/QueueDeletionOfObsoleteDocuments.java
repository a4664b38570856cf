/*
 * Has the manager queue deletion of the documents it considers obsolete, at above-normal priority,
 * giving it a fresh session on the persistent store for the scan.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public class QueueDeletionOfObsoleteDocuments extends AbstractTextIndexJob {

    public QueueDeletionOfObsoleteDocuments(@NotNull TextIndexManagerBase manager) {
        super(manager, Priority.above_normal);
    }

    @Override
    protected void execute() throws Throwable {
        process(getProcessor());
    }

    private static void process(final TextIndexManagerBase manager) throws Throwable {
        TextIndexManagerBase.logInfo("Started queueing deletion of obsolete documents.");
        PersistentEntityStore store = manager.getPersistentStore();
        // The session is opened here and closed in finally, so it is released even if queueing
        // throws; in that case the closing log line is skipped.
        final StoreSession session = store.beginSession();
        try {
            manager.queueDeletionOfObsoleteDocuments(session);
        } finally {
            session.close();
        }
        TextIndexManagerBase.logInfo("Obsolete documents queued.");
    }
}
