/*
 * Runs a query against the legacy index and turns its hits into entity ids. getIteratorImpl reads
 * every document id the hits give, maps each to an entity id through the manager, drops ids that
 * do not map or are of another type, and sorts what is left. The returned iterator then yields ids
 * in entity id order from an array it holds in full.
 */
package jetbrains.exodus.textindex.legacy.hits;

import java.util.Arrays;
import java.util.Comparator;

import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.exodus.textindex.hits.HitsEntityIterableBase;
import jetbrains.exodus.textindex.legacy.TextIndexManagerObsolete;

import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;

/**
 * Entities of the legacy index's hits for a query, of one type (or any if the type is below 0),
 * in entity id order.
 */
public final class HitsWrapperEntityIterable extends HitsEntityIterableBase {

    public HitsWrapperEntityIterable(@NotNull final TextIndexManagerObsolete manager,
                                     @NotNull final Query query,
                                     final int entityTypeId) {
        super(manager, query, entityTypeId);
    }

    @NotNull
    @Override
    protected EntityIterator getIteratorImpl() {
        final TextIndexManagerObsolete manager = (TextIndexManagerObsolete) getTextIndexManager();
        // Starts with room for 16 ids and doubles when full, so the 17th id grows the array to 32.
        EntityId[] ids = new EntityId[16];
        int count = 0;
        try {
            final HitsIterable hits = manager.processQuery(query);
            for (long docId = hits.nextDocId(); docId >= 0; docId = hits.nextDocId()) {
                final EntityId id = manager.getEntityId(docId);
                // A negative entityTypeId keeps every type, and a document id with no entity is
                // skipped.
                if (id == null || (entityTypeId >= 0 && id.getTypeId() != entityTypeId)) {
                    continue;
                }
                if (count == ids.length) {
                    ids = Arrays.copyOf(ids, count * 2);
                }
                ids[count++] = id;
            }
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged; only checked ones are wrapped.
            throw e;
        } catch (Exception e) {
            throw new PhysicalLayerException(e);
        }
        // The anonymous iterator below can only capture locals that are never reassigned, and ids
        // and count are, so both are copied into final locals.
        final EntityId[] result = ids;
        final int resultCount = count;
        // Sorts only the filled part, because the unused tail of the array holds nulls that must
        // stay out of compare.
        Arrays.sort(result, 0, resultCount, new Comparator<EntityId>() {
            public int compare(EntityId o1, EntityId o2) {
                return o1.compareTo(o2);
            }
        });
        return new EntityIteratorBase(this) {
            private int i = 0;

            @Override
            protected boolean hasNextImpl() {
                return i < resultCount;
            }

            @Override
            protected EntityId nextIdImpl() {
                return result[i++];
            }

            @Override
            public boolean shouldBeDisposed() {
                // The iterator reads only the array built above, so it asks for no disposal.
                return false;
            }
        };
    }
}
