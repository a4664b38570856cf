/*
 * Removes one entity's document from the text index at normal priority by passing the id straight
 * to deleteDocumentImpl, without the throttling or metadata checks AddDocumentJob makes.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class DeleteDocumentJob extends IndexingJob {

    public DeleteDocumentJob(@NotNull final TextIndexManagerBase manager,
                             @NotNull final EntityId id) {
        super(manager, id, Priority.normal);
    }

    @Override
    protected void doExecute() throws Throwable {
        getProcessor().deleteDocumentImpl(id);
    }
}
