/*
 * Runs a Lucene query against the text index and exposes the matching entity ids as a sorted
 * iterator. getIteratorImpl retries the search and invalidates the manager's searcher after each
 * failure. getIteratorUnsafe maps each hit to an EntityId, filters by type and sorts, then
 * releases the searcher, so the returned iterator reads only an in-memory array.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.hits.HitsEntityIterableBase;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.jetbrains.annotations.NotNull;

final class HitsEntityIterable extends HitsEntityIterableBase {

    public HitsEntityIterable(@NotNull final TextIndexManagerBase manager,
                              @NotNull final Query query,
                              final int entityTypeId) {
        super(manager, query, entityTypeId);
    }

    @NotNull
    @Override
    protected EntityIterator getIteratorImpl() {
        try {
            // Up to 20 attempts catch any exception, log it and invalidate the searcher before
            // trying again. A 21st attempt runs outside that catch, so its failure propagates,
            // with an IOException wrapped as PhysicalLayerException.
            for (int i = 0; i < 20; ++i) {
                try {
                    return getIteratorUnsafe();
                } catch (Exception e) {
                    TextIndexManagerBase.logError("Failed to search index, iteration " + i, e);
                    getTextIndexManager().invalidateIndexSearcher();
                }
            }
            return getIteratorUnsafe();
        } catch (IOException e) {
            throw new PhysicalLayerException(e);
        }
    }

    private EntityIterator getIteratorUnsafe() throws IOException {
        // The finally block balances this reference with dismiss, which closes the searcher once
        // its user count reaches zero.
        final IndexSearcherReference indexSearcherRef = getTextIndexManager().getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = indexSearcherRef.get();
            // Asking for Integer.MAX_VALUE results fetches every hit at once, and the result array
            // is sized by totalHits.
            final TopDocs topDocs = indexSearcher.search(query, Integer.MAX_VALUE);
            final int totalHits = topDocs.totalHits;
            final ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            final EntityId[] result = new EntityId[totalHits];
            int validIds = 0;
            for (int i = 0; i < totalHits; ++i) {
                final ScoreDoc scoreDoc = scoreDocs[i];
                final int docId = scoreDoc.doc;
                // A cache hit avoids loading the stored document. On a miss the id is read from
                // the document and cached, and a document without an id is skipped.
                EntityId nextId = manager.getCachedEntityId(docId);
                if (nextId == null) {
                    final Document doc = indexSearcher.doc(docId);
                    nextId = TextIndexManagerImpl.getDocumentEntityId(doc);
                    if (nextId == null) {
                        continue;
                    }
                    manager.cacheEntityId(docId, nextId);
                }
                // A negative entityTypeId disables the filter; with entityTypeId 2, a hit of type
                // 5 is skipped.
                if (entityTypeId >= 0 && nextId.getTypeId() != entityTypeId) {
                    continue;
                }
                // Skipped hits leave trailing null slots, which the sort range and hasNextImpl
                // both exclude.
                result[validIds++] = nextId;
            }
            final int resultCount = validIds;
            // Results come back in EntityId order, not relevance order.
            Arrays.sort(result, 0, resultCount, new Comparator<EntityId>() {
                @Override
                public int compare(EntityId o1, EntityId o2) {
                    return o1.compareTo(o2);
                }
            });
            return new EntityIteratorBase(this) {
                private int i = 0;

                @Override
                protected boolean hasNextImpl() throws PhysicalLayerException {
                    return i < resultCount;
                }

                @Override
                protected EntityId nextIdImpl() throws PhysicalLayerException {
                    return result[i++];
                }

                @Override
                public boolean shouldBeDisposed() {
                    return false;
                }
            };
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    @NotNull
    @Override
    protected TextIndexManagerImpl getTextIndexManager() {
        return (TextIndexManagerImpl) super.getTextIndexManager();
    }
}
