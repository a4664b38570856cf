/*
 * Indexes one entity by id at normal priority. doExecute first throttles itself against the shared
 * async processor. It then resolves the entity through the thread session of the manager's
 * transient store, looks up the index metadata for the entity's type, and hands entity, metadata
 * and session to indexDocumentImpl.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;

import org.jetbrains.annotations.NotNull;

public final class AddDocumentJob extends IndexingJob {

    public AddDocumentJob(@NotNull final TextIndexManagerBase manager,
                          @NotNull final EntityId id) {
        super(manager, id, Priority.normal);
    }

    @Override
    protected void doExecute() throws Throwable {
        final TextIndexManagerBase manager = getProcessor();
        // wait while the shared async processor is busy and few documents are pending
        while (manager.pendingDocs() < 1000 && EntityStoreSharedAsyncProcessor.getInstance().pendingJobs() > 50) {
            if (manager.isFinished()) {
                return;
            }
            Thread.sleep(100);
        }
        // get index metadata
        final TextIndexMetaData metaData = manager.getMetaData();
        if (metaData == null) {
            throw new RuntimeException("There is no text index metadata.");
        }
        // transient session
        final StoreSession session = manager.getTransientStore().getThreadSession();
        if (session == null) {
            throw new RuntimeException("There is no transient session.");
        }
        final Entity entity = session.getEntity(id);
        // A missing entity ends the job silently, while missing index metadata, a missing session
        // or missing entity-type metadata throw.
        if (entity == null) {
            return;
        }
        final String entityType = entity.getType();
        final TextIndexEntityMetaData entityMetaData = metaData.getEntityMetaData(entityType);
        if (entityMetaData == null) {
            throw new RuntimeException("No text index metadata for entity type " + entityType);
        }
        final String idStr = id.toString();
        TextIndexManagerBase.logDebug("Started indexing ", idStr, '.');
        // do index
        manager.indexDocumentImpl(entity, entityMetaData, session);
        TextIndexManagerBase.logDebug("Finished indexing ", idStr, '.');
    }
}
