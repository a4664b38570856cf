/*
 * Base for entity iterables backed by a Lucene query over the text index. It keeps the manager,
 * the query, the query's string form and an entity type id filter, and builds its handle from the
 * query string and type id alone.
 */
package jetbrains.exodus.textindex.hits;

import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;

public abstract class HitsEntityIterableBase extends EntityIterableBase {

    @NotNull
    protected final TextIndexManagerBase manager;
    @NotNull
    protected final Query query;
    @NotNull
    protected final String queryString;
    protected final int entityTypeId;

    protected HitsEntityIterableBase(@NotNull final TextIndexManagerBase manager,
                                     @NotNull final Query query,
                                     final int entityTypeId) {
        super(manager.getPersistentStore());
        this.manager = manager;
        this.query = query;
        // The string form is computed once here because getHandleImpl builds a new handle from it
        // on every call.
        this.queryString = query.toString();
        this.entityTypeId = entityTypeId;
    }

    @NotNull
    @Override
    protected EntityIterableHandle getHandleImpl() {
        return new HitsEntityIterableHandle(getStore(), queryString, entityTypeId);
    }

    @NotNull
    protected TextIndexManagerBase getTextIndexManager() {
        return manager;
    }
}
