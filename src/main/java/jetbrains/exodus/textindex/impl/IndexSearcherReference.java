/*
 * A reference-counted holder for a lazily opened Lucene IndexSearcher. The count starts at 1 for
 * the creator, users call employ and dismiss around use, and the dismiss that reaches zero closes
 * the reader and searcher. get opens the searcher on the shared async processor's dispatcher
 * thread.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.LatchJob;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.jetbrains.annotations.NotNull;

final class IndexSearcherReference {

    private final TextIndexManager manager;
    private final Directory directory;
    private final AtomicInteger userCount;
    private IndexSearcher indexSearcher;

    IndexSearcherReference(@NotNull final TextIndexManager manager, @NotNull final Directory directory) {
        this.directory = directory;
        this.manager = manager;
        userCount = new AtomicInteger(1);
        indexSearcher = null;
    }

    @SuppressWarnings({"ConstantConditions"})
    @NotNull
    IndexSearcher get() {
        if (indexSearcher == null) {
            final EntityStoreSharedAsyncProcessor processor = EntityStoreSharedAsyncProcessor.getInstance();
            if (!processor.isDispatcherThread()) {
                // Off the dispatcher thread, the open is queued as a highest-priority latch job
                // that the caller waits on.
                processor.waitForLatchJob(new OpenIndexSearcherJob(this), 50, Priority.highest);
            } else {
                createIndexSearcher();
            }
        }
        return indexSearcher;
    }

    void employ() {
        userCount.incrementAndGet();
    }

    void dismiss() {
        // The field is cleared before closing so a later get opens a new searcher, and an
        // already-closed reader is ignored.
        if (userCount.decrementAndGet() == 0) {
            try {
                final IndexSearcher indexSearcher = this.indexSearcher;
                this.indexSearcher = null;
                if (indexSearcher != null) {
                    indexSearcher.getIndexReader().close();
                    indexSearcher.close();
                }
            } catch (AlreadyClosedException ignore) {
            } catch (IOException e) {
                throw new PhysicalLayerException(e);
            }
        }
    }

    int getUserCount() {
        return userCount.get();
    }

    private void createIndexSearcher() {
        //noinspection InfiniteLoopStatement
        do {
            try {
                // The check and the assignment share a lock on this reference, so concurrent
                // callers open at most one searcher.
                synchronized (this) {
                    if (indexSearcher != null) {
                        return;
                    }
                    indexSearcher = new IndexSearcher(IndexReader.open(directory));
                }
                break;
            } catch (IOException e) {
                TextIndexManagerBase.logError("Failed to create indexSearcher", e);
                manager.clearIndex();
                Thread.yield();
            }
        } while (true);
    }

    private static class OpenIndexSearcherJob extends LatchJob {

        @NotNull
        private final IndexSearcherReference ref;

        private OpenIndexSearcherJob(@NotNull final IndexSearcherReference ref) {
            this.ref = ref;
        }

        @Override
        protected void execute() throws Throwable {
            try {
                ref.createIndexSearcher();
            } finally {
                // Releasing in finally lets a waiting get caller continue even if creation throws.
                release();
            }
        }
    }
}
