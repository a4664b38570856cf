/*
 * Identifies a set of text search results by query text and entity type under the SEARCH_RESULTS
 * type, and records its creation time so isExpired can tell when the hits are older than one
 * minute.
 */
package jetbrains.exodus.textindex.hits;

import jetbrains.exodus.database.EntityIterableType;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.impl.iterate.ConstantEntityIterableHandle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HitsEntityIterableHandle extends ConstantEntityIterableHandle {

    private final static long HITS_LIFE_DURATION = 60 * 1000L; // 1 min

    @NotNull
    private final String query;
    private final int entityType;
    private final long createdTicks;

    public HitsEntityIterableHandle(@Nullable final PersistentEntityStore store,
                                    @NotNull final String query,
                                    final int entityType) {
        super(store, EntityIterableType.SEARCH_RESULTS);
        this.query = query;
        this.entityType = entityType;
        createdTicks = System.currentTimeMillis();
    }

    @Override
    public void getStringHandle(@NotNull final StringBuilder builder) {
        super.getStringHandle(builder);
        builder.append('-');
        builder.append(query);
        // A negative type id means no type filter: type 3 appends "-query-3" after the base
        // string, while -1 appends only "-query".
        if (entityType >= 0) {
            builder.append('-');
            builder.append(entityType);
        }
    }

    public boolean isExpired() {
        // The comparison is strict, so a handle aged exactly 60000 ms is not yet expired, while
        // one aged 60001 ms is.
        return System.currentTimeMillis() - createdTicks > HITS_LIFE_DURATION;
    }
}
