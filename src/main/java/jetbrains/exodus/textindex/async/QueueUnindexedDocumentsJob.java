/*
 * Queues indexing for every entity of each indexed entity type in the persistent store, at
 * above-normal priority. process is static so ReindexJob can call it right after clearing the
 * index.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;

import org.jetbrains.annotations.NotNull;

public final class QueueUnindexedDocumentsJob extends AbstractTextIndexJob {

    public QueueUnindexedDocumentsJob(@NotNull final TextIndexManagerBase manager) {
        super(manager, Priority.above_normal);
    }

    @Override
    protected void execute() throws Throwable {
        process(getProcessor());
    }

    static void process(final TextIndexManagerBase manager) {
        TextIndexManagerBase.logInfo("Started queueing unindexed entities.");
        PersistentEntityStore store = manager.getPersistentStore();
        final TextIndexMetaData metadata = manager.getMetaData();
        final StoreSession session = store.beginSession();
        try {
            // One session serves the whole scan over all types and is closed in finally even if
            // iteration or queueing throws.
            for (final String entityType : metadata.getIndexedEntityTypes()) {
                final EntityIterable all = session.getAll(entityType);
                final EntityIterator it = all.iterator();
                while (it.hasNext()) {
                    // Only ids are read from the iterator, and a null id is skipped rather than
                    // passed on.
                    final EntityId id = it.nextId();
                    if (id != null) {
                        // Each id is handed to indexDocument one at a time with false, so a type
                        // with N entities produces N calls.
                        manager.indexDocument(id, false);
                    }
                }
            }
        } finally {
            session.close();
        }
        TextIndexManagerBase.logInfo("Unindexed entities queued.");
    }
}
