/*
 * Feeds committed and flushed entity changes into a text index. On either event it drops changes
 * to entity types that have no index metadata and sorts the rest into removed ids and ids to
 * reindex. It then asks the index manager to reindex the survivors and delete the removed ones.
 * The before-flush callbacks do nothing, and the constructor starts the manager when it is a
 * TextIndexManagerBase.
 */
package jetbrains.exodus.textindex;

import java.util.Set;

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextIndexEntityStoreChangesListener implements TransientStoreSessionListener {

    @NotNull
    private final TextIndexMetaData _textIndexMetaData;
    @NotNull
    private final TextIndexManager _textIndexManager;

    public TextIndexEntityStoreChangesListener(@NotNull final TextIndexMetaData textIndexMetaData,
                                               @NotNull final TextIndexManager textIndexManager) {
        _textIndexMetaData = textIndexMetaData;
        _textIndexManager = textIndexManager;
        if (textIndexManager instanceof TextIndexManagerBase) ((TextIndexManagerBase) textIndexManager).start();
    }

    public void commited(@Nullable final Set<TransientEntityChange> changedEntities) {
        indexChanges(changedEntities);
    }

    public void flushed(@Nullable final Set<TransientEntityChange> changedEntities) {
        indexChanges(changedEntities);
    }

    public void beforeFlush(@Nullable final Set<TransientEntityChange> changedEntities) {
    }

    public void beforeFlushAfterConstraintsCheck(@Nullable final Set<TransientEntityChange> changedEntities) {
    }

    private void indexChanges(@Nullable final Set<TransientEntityChange> changedEntities) {
        // A null change set means there is nothing to index.
        if (changedEntities != null) {
            // Sets merge repeated changes, so an entity changed several times in one batch is
            // indexed only once.
            final Set<EntityId> deletedEntities = new HashSetDecorator();
            final Set<EntityId> entitiesToReindex = new HashSetDecorator();
            for (TransientEntityChange change : changedEntities) {
                final TransientEntity entity = change.getTransientEntity();
                final String entityType = entity.getType();
                if (_textIndexMetaData.getEntityMetaData(entityType) != null) { // dealing with indexed entity type
                    final EntityId entityId = entity.getId();
                    // Any change type other than REMOVE, such as an add or an update, leads to
                    // reindexing.
                    if (change.getChangeType() == EntityChangeType.REMOVE) {
                        deletedEntities.add(entityId);
                    } else {
                        entitiesToReindex.add(entityId);
                    }
                }
            }
            for (EntityId id : entitiesToReindex) {
                // An id that was both changed and removed in the same batch is only deleted, never
                // reindexed first.
                if (!deletedEntities.contains(id)) _textIndexManager.indexDocument(id, true);
            }
            // Deletions run after all reindexing for the batch has been requested.
            for (EntityId id : deletedEntities) {
                _textIndexManager.deleteDocument(id);
            }
        }
    }
}
