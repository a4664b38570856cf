/*
 * Requests from any thread become jobs on the index's own thread. Each job is wrapped in the
 * transient-session decorator when one is given, and jobs can be held back by suspending. A
 * transaction is opened lazily before the first job of a batch and shared by the batch's jobs
 * until commit; a commit also empties the document-number cache. Searches and offset lookups read
 * the current analyzer, which is replaced whole when the stemming languages change. TextStore
 * keeps named counters, whose values are written only by flushSequences inside the index
 * transaction.
 */
package jetbrains.exodus.textindex;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.impl.Bindings;
import jetbrains.exodus.database.impl.SingleColumnTable;
import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import jetbrains.exodus.database.persistence.TransactionDescriptor;
import jetbrains.exodus.lucene.ExodusDirectory;
import jetbrains.exodus.textindex.analyzing.GenericAnalyzer;
import jetbrains.exodus.textindex.async.AddDocumentJob;
import jetbrains.exodus.textindex.async.ClearIndexJob;
import jetbrains.exodus.textindex.async.DeleteDocumentJob;
import jetbrains.exodus.textindex.async.QueueDeletionOfObsoleteDocuments;
import jetbrains.exodus.textindex.async.QueueUnindexedDocumentsJob;
import jetbrains.exodus.textindex.async.ReindexJob;
import jetbrains.exodus.util.IOUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text index run as a job processor with a thread of its own. Index jobs run in batches inside a
 * transaction of the index's data environment; the batch is committed when no job is left waiting
 * (or after BATCH_SIZE jobs), with beforeCommit and afterCommit around it. On start the index is
 * rebuilt if the metadata's version label changed, else entities missing from it are queued.
 */
public abstract class TextIndexManagerBase extends DelegatingJobProcessor<ThreadJobProcessor> implements TextIndexManager {

    /**
     * Lucene compatibility version handed to the query parser in search.
     */
    public static final Version LUCENE_VERSION = Version.LUCENE_36;

    /**
     * Default field for queries given no field name; getOffsets also passes this field name to the
     * analyzer.
     */
    @NonNls
    private static final String ENTIRE_DOC_FIELD = "entire_doc";
    @NonNls
    private static final String VERSION_LABEL_FILE = "version.label";
    /**
     * Number of jobs after which a commit is made, even if more jobs are waiting.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Most document-number to entity-id pairs the cache holds.
     */
    private static final int ENTITY_ID_CACHE_SIZE = 16384;
    /**
     * How long start waits for the index to open, in milliseconds (60 seconds), before it returns
     * anyway.
     */
    private static final long START_TIMEOUT = 60000L;

    private static final Log log = LogFactory.getLog(TextIndexManagerBase.class);

    @NotNull
    private final TextIndexMetaData metaData;
    @NotNull
    private final PersistentEntityStoreImpl store;
    @NotNull
    private final TransientEntityStore transientStore;
    @Nullable
    private final DecoratorJob transactionalDecoratorJob;
    @NotNull
    protected final TextStore textStore;
    /**
     * Maps a document number to its entity id; emptied by clearIndexImpl and by every commit.
     */
    private final ObjectCache<Long, EntityId> entityIdCache = new ObjectCache<Long, EntityId>(ENTITY_ID_CACHE_SIZE);
    /**
     * Enabled stemming languages in the order they were first enabled. It is guarded by its own
     * lock and copied into each new analyzer.
     */
    private final Set<String> languages = new LinkedHashSet<String>();
    /**
     * Volatile so that every thread sees the latest analyzer; it is replaced whole and never
     * changed once published.
     */
    private volatile GenericAnalyzer analyzer = new GenericAnalyzer();
    /**
     * Monitor that suspended jobs wait on; finish and resumeIndexing wake them through it.
     */
    private final Object suspendLock = new Object();
    /**
     * Volatile because it is set from any thread and read by the index thread before each job.
     */
    private volatile boolean suspended;
    private volatile boolean closing;
    /**
     * initialized, started and startupJobsQueued are set under this object's lock, so init, the
     * thread start and the startup jobs each happen once.
     */
    private boolean initialized;
    private boolean started;
    private boolean startupJobsQueued;
    private boolean needsReindex;
    /**
     * The open index transaction, or null. It is used on the index thread and is committed by
     * close.
     */
    private TransactionDescriptor txn;
    /**
     * Jobs run in the open transaction so far; beginTransaction and commit reset it to zero.
     */
    private int jobsInTransaction;

    protected TextIndexManagerBase(@NotNull final DataEnvironment environment,
                                   @NotNull final TextIndexMetaData metaData,
                                   @NotNull final PersistentEntityStoreImpl store,
                                   @NotNull final TransientEntityStore transientStore,
                                   @Nullable final DecoratorJob transactionalDecoratorJob) throws Exception {
        // The thread is named after the class and the environment location, which tells index
        // threads of different environments apart.
        super(new ThreadJobProcessor(TextIndexManagerBase.class.getSimpleName() + ' ' + environment.getLocation()));
        this.metaData = metaData;
        this.store = store;
        this.transientStore = transientStore;
        this.transactionalDecoratorJob = transactionalDecoratorJob;
        // TextStore holds this manager so that its sequence reads and writes use the current index
        // transaction.
        textStore = new TextStore(this, environment);
    }

    // ---- what the index implementations provide

    public abstract long totalDocs();

    /**
     * Called by clearIndexImpl on the index thread, after the id cache is emptied and before the
     * version label is written.
     */
    protected abstract void doClearIndex() throws Exception;

    public abstract void indexDocumentImpl(@NotNull Entity entity, @NotNull TextIndexEntityMetaData entityMetaData, @NotNull StoreSession session) throws Exception;

    public abstract void deleteDocumentImpl(@NotNull EntityId id) throws Exception;

    public abstract void queueDeletionOfObsoleteDocuments(@NotNull StoreSession session) throws Exception;

    /**
     * indexDocument uses this to skip entities already present unless forced; if it throws, the
     * job is queued anyway.
     */
    protected abstract boolean isIndexed(@NotNull EntityId id) throws Exception;

    /**
     * Runs while the transaction is still open. If it throws, nothing is committed and the caller
     * aborts.
     */
    protected abstract void beforeCommit() throws Exception;

    /**
     * Runs after the commit and after the id cache is emptied, when no transaction is open.
     */
    protected abstract void afterCommit() throws Exception;

    /**
     * entityTypeId is -1 for any type; search passes Integer.MAX_VALUE for a type the store
     * doesn't know.
     */
    protected abstract EntityIterable getSearchResults(@NotNull Query query, int entityTypeId) throws IOException;

    // ---- life cycle

    public synchronized void init() {
        // Repeat calls return at once, so the label is read only once per instance; start also
        // calls this.
        if (initialized) {
            return;
        }
        initialized = true;
        final String label = readVersionLabel();
        // A missing or unreadable label file counts as a mismatch, so an index without a label is
        // rebuilt.
        needsReindex = label == null || !label.equals(metaData.getVersionLabel());
        if (needsReindex) {
            logInfo("Text index version differs from \"", metaData.getVersionLabel(), "\": it will be rebuilt.");
        }
    }

    /**
     * Starts the index thread and returns once the index is open for searching.
     */
    @Override
    public void start() {
        // init runs first so that needsReindex is set before the startup job reads it.
        init();
        synchronized (this) {
            // Only the first call starts the thread; later calls return without waiting.
            if (started) {
                return;
            }
            started = true;
        }
        delegate.start();
        // Released by the startup job even when processorStarted throws, so a failed open doesn't
        // hold start for the whole timeout.
        final CountDownLatch opened = new CountDownLatch(1);
        // queued straight to the thread, so it runs outside the index jobs' transaction and hooks
        delegate.queue(new Job() {
            @Override
            protected void execute() throws Throwable {
                try {
                    processorStarted();
                } finally {
                    opened.countDown();
                }
            }
        }, Priority.highest);
        // Waiting on the index thread itself would block the very job that releases the latch, so
        // in that case start returns at once.
        if (!delegate.isCurrentThread()) {
            try {
                // On timeout start only logs and returns, and the index keeps opening on its
                // thread.
                if (!opened.await(START_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    logInfo("Text index is still opening.");
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that callers can still see it; start then
                // returns without waiting further.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on the index thread once it starts, and again after the index is cleared: a
     * transaction is open, and is committed here.
     */
    protected void processorStarted() {
        try {
            // Commits whatever transaction is open; with none open, commit does nothing. A failed
            // commit is logged and aborted, and the startup work below still goes ahead.
            commit();
        } catch (Exception e) {
            logError("Failed to open text index", e);
            abortTransaction();
        }
        synchronized (this) {
            // Only the first call queues startup work; later calls, such as those after a clear,
            // only commit.
            if (startupJobsQueued) {
                return;
            }
            startupJobsQueued = true;
        }
        if (needsReindex) {
            // The flag is reset before the rebuild is requested, so one start leads to a single
            // rebuild.
            needsReindex = false;
            // A rebuild covers the whole index, so the two scan jobs of the other branch are not
            // created.
            reindex();
        } else {
            // The two scan jobs are created with this manager, and no reference to them is kept
            // here.
            new QueueUnindexedDocumentsJob(this);
            new QueueDeletionOfObsoleteDocuments(this);
        }
    }

    @Override
    public void finish() {
        // closing is set before the waiters are woken, so a job held by suspension sees it and
        // runs on instead of blocking shutdown.
        closing = true;
        synchronized (suspendLock) {
            suspendLock.notifyAll();
        }
        super.finish();
    }

    /**
     * Stops the index thread and commits what it did.
     */
    public void close() {
        // After finish, the open transaction is committed under this object's lock. A failed
        // commit is logged and the transaction aborted.
        finish();
        synchronized (this) {
            try {
                commit();
            } catch (Exception e) {
                logError("Failed to commit text index", e);
                abortTransaction();
            }
        }
    }

    // ---- jobs

    /**
     * Index jobs run within the transient-session decorator, if there is one.
     */
    @Override
    public boolean queue(@NotNull Job job, @NotNull final Priority priority) {
        // A job with no processor is bound to this manager, not to the inner thread processor.
        if (job.getProcessor() == null) {
            job.setProcessor(this);
        }
        // A job that is already a DecoratorJob isn't wrapped again; other jobs are wrapped with
        // the same priority.
        if (transactionalDecoratorJob != null && !(job instanceof DecoratorJob)) {
            job = transactionalDecoratorJob.newDecoratorJob(job, priority);
        }
        return super.queue(job, priority);
    }

    @Override
    public void beforeProcessingJobInternal() {
        super.beforeProcessingJobInternal();
        // Blocks the index thread while suspended. The loop checks again after each wake-up, and
        // closing or an interrupt lets the job run.
        synchronized (suspendLock) {
            while (suspended && !closing) {
                try {
                    suspendLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // The transaction is opened lazily, so each batch's transaction begins with its first job.
        if (txn == null) {
            beginTransaction();
        }
    }

    @Override
    public void afterProcessingJobInternal() {
        super.afterProcessingJobInternal();
        // The increment is the first operand, so it runs for every job. For example, 250 jobs
        // queued at once are committed after job 100, after job 200, and after job 250, when none
        // is left waiting.
        if (++jobsInTransaction >= BATCH_SIZE || pendingJobs() == 0 || closing) {
            // A failed commit is aborted, which drops the batch's changes; the next job then
            // begins a fresh transaction.
            try {
                commit();
            } catch (Exception e) {
                logError("Failed to commit text index", e);
                abortTransaction();
            }
        }
    }

    public void indexDocument(@NotNull final EntityId id, final boolean force) {
        if (!force) {
            try {
                // Entities already in the index are skipped only when force is false.
                if (isIndexed(id)) {
                    return;
                }
            } catch (Exception e) {
                // If the check fails, it is logged and the entity is queued anyway.
                logError("Failed to check if " + id + " is indexed", e);
            }
        }
        new AddDocumentJob(this, id);
    }

    public void deleteDocument(@NotNull final EntityId id) {
        new DeleteDocumentJob(this, id);
    }

    public void clearIndex() {
        new ClearIndexJob(this);
    }

    /**
     * Clears the index and queues every indexed entity again.
     */
    public void reindex() {
        new ReindexJob(this);
    }

    /**
     * Run by ClearIndexJob on the index thread.
     */
    public void clearIndexImpl() throws Exception {
        // The id cache is emptied before the index. The label is written last, so it marks the
        // empty index as current and the next start won't ask for a rebuild.
        clearEntityIdCache();
        doClearIndex();
        writeVersionLabel();
    }

    public int pendingDocs() {
        return pendingJobs();
    }

    public void suspendIndexing() {
        // No notify is needed here: the flag only makes the next job wait, and a job already
        // running finishes.
        suspended = true;
    }

    public void resumeIndexing() {
        // The flag is cleared under the lock the waiter holds while checking it, so a wake-up
        // can't slip in between its check and its wait.
        synchronized (suspendLock) {
            suspended = false;
            suspendLock.notifyAll();
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    // ---- transactions of the index's environment

    @Nullable
    protected TransactionDescriptor getTransaction() {
        return txn;
    }

    /**
     * Starts a new transaction, dropping one left open.
     */
    protected void beginTransaction() {
        // Any transaction still open is aborted first, so only one is open at a time and the job
        // counter starts from zero.
        abortTransaction();
        txn = textStore.getEnvironment().beginTransaction();
        jobsInTransaction = 0;
    }

    private void abortTransaction() {
        // The field is cleared before abort, so even when abort throws, no transaction is held and
        // the next job begins a new one.
        final TransactionDescriptor current = txn;
        txn = null;
        if (current != null) {
            try {
                current.abort();
            } catch (Exception e) {
                logError("Failed to abort text index transaction", e);
            }
        }
    }

    private void commit() throws Exception {
        // When nothing is open, commit does nothing, which lets close and processorStarted call it
        // unconditionally.
        if (txn == null) {
            return;
        }
        // If beforeCommit or the commit throws, txn stays set and the counter keeps its value;
        // each caller then aborts.
        beforeCommit();
        txn.commit();
        txn = null;
        jobsInTransaction = 0;
        // document numbers may change with the new index state
        clearEntityIdCache();
        afterCommit();
    }

    // ---- search

    @NotNull
    public EntityIterable search(@Nullable final String entityType, @NotNull final String query, @Nullable final String fieldName) {
        // The parser searches the requested field or the whole-document field. It uses the current
        // analyzer, so new stemming settings apply to queries parsed after the change.
        final QueryParser parser = new QueryParser(LUCENE_VERSION, fieldName == null ? ENTIRE_DOC_FIELD : fieldName, getAnalyzer());
        // AND makes every word required: "disk full" finds only text containing both words.
        parser.setDefaultOperator(QueryParser.AND_OPERATOR);
        // Leading wildcards such as "*base" are accepted.
        parser.setAllowLeadingWildcard(true);
        Query luceneQuery;
        // A blank query becomes an empty BooleanQuery, which Lucene matches against nothing.
        if (query.trim().length() == 0) {
            luceneQuery = new BooleanQuery();
        } else {
            try {
                luceneQuery = parser.parse(query);
            } catch (ParseException e) {
                // Text that isn't valid query syntax, such as "foo(", is parsed again with every
                // special character escaped, so it is searched as plain words. If even that fails,
                // nothing is matched.
                try {
                    luceneQuery = parser.parse(QueryParser.escape(query));
                } catch (ParseException e1) {
                    luceneQuery = new BooleanQuery();
                }
            }
        }
        // -1 leaves the entity type open.
        int entityTypeId = -1;
        if (entityType != null) {
            entityTypeId = store.getEntityTypeId(entityType);
            if (entityTypeId < 0) {
                // a type with no entities yet: an id that no entity has, so nothing is found
                entityTypeId = Integer.MAX_VALUE;
            }
        }
        try {
            return getSearchResults(luceneQuery, entityTypeId);
        } catch (IOException e) {
            // IOException is rethrown unchecked, since the interface method declares none.
            throw new RuntimeException(e);
        }
    }

    public List<int[]> getOffsets(@NotNull final String text, @NotNull final String query) {
        final List<int[]> result = new ArrayList<int[]>();
        // The analyzer is read once, so the query and the text go through the same one even if the
        // languages change in the meantime.
        final Analyzer analyzer = getAnalyzer();
        try {
            // Holds the query's terms as the analyzer produces them, so a word in the text matches
            // when the analyzer turns it into the same term, not only on exact spelling.
            final Set<String> words = new HashSet<String>();
            TokenStream tokenStream = analyzer.tokenStream(ENTIRE_DOC_FIELD, new StringReader(query));
            try {
                final CharTermAttribute term = tokenStream.addAttribute(CharTermAttribute.class);
                while (tokenStream.incrementToken()) {
                    words.add(term.toString());
                }
            } finally {
                tokenStream.close();
            }
            // A query that yields no terms, such as a blank one, gives an empty list without
            // reading the text.
            if (words.isEmpty()) {
                return result;
            }
            tokenStream = analyzer.tokenStream(ENTIRE_DOC_FIELD, new StringReader(text));
            try {
                final CharTermAttribute term = tokenStream.addAttribute(CharTermAttribute.class);
                final OffsetAttribute offset = tokenStream.addAttribute(OffsetAttribute.class);
                while (tokenStream.incrementToken()) {
                    if (words.contains(term.toString())) {
                        // The start and end come from the analyzer's offset attribute for the
                        // token within the text.
                        result.add(new int[]{offset.startOffset(), offset.endOffset()});
                    }
                }
            } finally {
                tokenStream.close();
            }
        } catch (IOException e) {
            // On a read failure, the pairs found so far are returned.
            logError("Failed to find words in text", e);
        }
        return result;
    }

    // ---- parts the jobs and the index implementations use

    @NotNull
    public TextIndexMetaData getMetaData() {
        return metaData;
    }

    @NotNull
    public PersistentEntityStoreImpl getPersistentStore() {
        return store;
    }

    @NotNull
    public TransientEntityStore getTransientStore() {
        return transientStore;
    }

    @NotNull
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    @Nullable
    public EntityId getCachedEntityId(final long docId) {
        // Every access to the cache is synchronized on it, so lookups, inserts and clears never
        // interleave.
        synchronized (entityIdCache) {
            // Null when the document number isn't cached.
            return entityIdCache.tryKey(docId);
        }
    }

    public void cacheEntityId(final long docId, @NotNull final EntityId id) {
        synchronized (entityIdCache) {
            entityIdCache.cacheObject(docId, id);
        }
    }

    protected void clearEntityIdCache() {
        synchronized (entityIdCache) {
            entityIdCache.clear();
        }
    }

    public long getStoreSize() {
        // Sums the sizes of the files under the environment's location, subfolders included.
        return IOUtil.getDirectorySize(new File(textStore.getEnvironment().getLocation()), "", true);
    }

    // ---- stemming languages; a change takes effect for text indexed (and queries parsed) after it

    public boolean getUseRussianStemmer() {
        // Each stemmer getter and setter below maps to one GenericAnalyzer language constant;
        // calling a setter with null disables that language.
        return usesLanguage(GenericAnalyzer.RUSSIAN);
    }

    public void setUseRussianStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.RUSSIAN, use);
    }

    public boolean getUseGermanStemmer() {
        return usesLanguage(GenericAnalyzer.GERMAN);
    }

    public void setUseGermanStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.GERMAN, use);
    }

    public boolean getUseFrenchStemmer() {
        return usesLanguage(GenericAnalyzer.FRENCH);
    }

    public void setUseFrenchStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.FRENCH, use);
    }

    public boolean getUseSpanishStemmer() {
        return usesLanguage(GenericAnalyzer.SPANISH);
    }

    public void setUseSpanishStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.SPANISH, use);
    }

    public boolean getUseItalianStemmer() {
        return usesLanguage(GenericAnalyzer.ITALIAN);
    }

    public void setUseItalianStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.ITALIAN, use);
    }

    public boolean getUsePortugueseStemmer() {
        return usesLanguage(GenericAnalyzer.PORTUGUESE);
    }

    public void setUsePortugueseStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.PORTUGUESE, use);
    }

    public boolean getUseDutchStemmer() {
        return usesLanguage(GenericAnalyzer.DUTCH);
    }

    public void setUseDutchStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.DUTCH, use);
    }

    public boolean getUseSwedishStemmer() {
        return usesLanguage(GenericAnalyzer.SWEDISH);
    }

    public void setUseSwedishStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.SWEDISH, use);
    }

    public boolean getUseFinnishStemmer() {
        return usesLanguage(GenericAnalyzer.FINNISH);
    }

    public void setUseFinishStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.FINNISH, use);
    }

    public boolean getUseDanishStemmer() {
        return usesLanguage(GenericAnalyzer.DANISH);
    }

    public void setUseDanishStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.DANISH, use);
    }

    public boolean getUseNorwegianStemmer() {
        return usesLanguage(GenericAnalyzer.NORWEGIAN);
    }

    public void setUseNorwegianStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.NORWEGIAN, use);
    }

    public boolean getUseCzechStemmer() {
        return usesLanguage(GenericAnalyzer.CZECH);
    }

    public void setUseCzechStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.CZECH, use);
    }

    public boolean getUseLatvianStemmer() {
        return usesLanguage(GenericAnalyzer.LATVIAN);
    }

    public void setUseLatvianStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.LATVIAN, use);
    }

    public boolean getUseGreekStemmer() {
        return usesLanguage(GenericAnalyzer.GREEK);
    }

    public void setUseGreekStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.GREEK, use);
    }

    public boolean getUseArabicStemmer() {
        return usesLanguage(GenericAnalyzer.ARABIC);
    }

    public void setUseArabicStemmer(final Boolean use) {
        useLanguage(GenericAnalyzer.ARABIC, use);
    }

    private boolean usesLanguage(@NotNull final String language) {
        // Reads under the same lock that the setters use.
        synchronized (languages) {
            return languages.contains(language);
        }
    }

    /**
     * A new analyzer is published rather than the one in use changed, since the index thread may
     * be reading it; null counts as false.
     */
    private void useLanguage(@NotNull final String language, @Nullable final Boolean use) {
        synchronized (languages) {
            // add and remove report whether the set changed, so enabling an enabled language or
            // disabling a disabled one builds nothing. For example, setUseGermanStemmer(TRUE)
            // twice builds one analyzer.
            final boolean changed = Boolean.TRUE.equals(use) ? languages.add(language) : languages.remove(language);
            if (changed) {
                final GenericAnalyzer newAnalyzer = new GenericAnalyzer();
                // Languages are added in the order they were first enabled, as the LinkedHashSet
                // keeps them.
                for (final String lang : languages) {
                    newAnalyzer.addLanguage(lang);
                }
                // The analyzer is assigned only after all its languages are added.
                analyzer = newAnalyzer;
            }
        }
    }

    // ---- version label, kept in the environment's folder

    @Nullable
    private String readVersionLabel() {
        final File file = new File(textStore.getEnvironment().getLocation(), VERSION_LABEL_FILE);
        try {
            // The whole file, read as UTF-8, is the label; a missing file gives null.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            logError("Failed to read " + file, e);
            // An unreadable label also gives null, which init treats as needing a rebuild.
            return null;
        }
    }

    private void writeVersionLabel() {
        final File file = new File(textStore.getEnvironment().getLocation(), VERSION_LABEL_FILE);
        try {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            // A failed write is only logged. The file keeps its earlier content or stays absent,
            // so the next init may ask for a rebuild.
            Files.write(file.toPath(), metaData.getVersionLabel().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logError("Failed to write " + file, e);
        }
    }

    // ---- logging

    public static void logInfo(@NotNull final Object... message) {
        // The message is joined only when the level is enabled, so callers can pass parts without
        // building strings.
        if (log.isInfoEnabled()) {
            log.info(concat(message));
        }
    }

    public static void logDebug(@NotNull final Object... message) {
        if (log.isDebugEnabled()) {
            log.debug(concat(message));
        }
    }

    public static void logError(@Nullable final String message, @NotNull final Throwable t) {
        // Unlike logInfo and logDebug, this always logs and takes the throwable.
        log.error(message, t);
    }

    private static String concat(final Object[] message) {
        final StringBuilder builder = new StringBuilder();
        for (final Object part : message) {
            // Each part goes through StringBuilder.append(Object), so a null part reads as "null".
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The index's data environment with its named sequences. Sequence values are read and saved
     * within the index transaction.
     */
    protected static final class TextStore {

        /**
         * Name of the table that holds one compressed long per sequence name.
         */
        @NonNls
        private static final String SEQUENCES_TABLE = "__textindex#sequences";

        @NotNull
        private final TextIndexManagerBase manager;
        @NotNull
        private final DataEnvironment environment;
        /**
         * Sequences read so far, by name; the same Sequence object is returned for a name until
         * clear.
         */
        private final Map<String, Sequence> sequences = new HashMap<String, Sequence>();
        /**
         * Opened lazily; clear and close reset it to null, so the next use reopens it.
         */
        private SingleColumnTable sequenceTable;

        private TextStore(@NotNull final TextIndexManagerBase manager, @NotNull final DataEnvironment environment) {
            this.manager = manager;
            this.environment = environment;
        }

        @NotNull
        public DataEnvironment getEnvironment() {
            return environment;
        }

        @NotNull
        public synchronized Sequence getSequence(@NotNull final String name) {
            Sequence result = sequences.get(name);
            if (result == null) {
                // The first request for a name reads its saved value in the current index
                // transaction.
                final ByteIterable value = getSequenceTable().getDatabase().get(manager.getTransaction(), Bindings.stringToEntry(name));
                // A name that was never saved starts at -1, so its first increment returns 0.
                result = new Sequence(value == null ? -1L : Bindings.entryToCompressedLong(value));
                sequences.put(name, result);
            }
            return result;
        }

        /**
         * Saves the sequences changed since the last flush; needs the index transaction.
         */
        public synchronized void flushSequences() {
            for (final Map.Entry<String, Sequence> entry : sequences.entrySet()) {
                final Sequence sequence = entry.getValue();
                // Only sequences changed since the last flush are written, and each is marked
                // clean afterwards.
                if (sequence.dirty) {
                    getSequenceTable().getDatabase().put(manager.getTransaction(),
                            Bindings.stringToEntry(entry.getKey()), Bindings.compressedLongToEntry(sequence.value));
                    sequence.dirty = false;
                }
            }
        }

        /**
         * Drops everything the index keeps: the environment's stores and the Lucene files.
         */
        public synchronized void clear() {
            // The table is closed and the cached sequences dropped before the environment is
            // cleared, so later requests read from the emptied store and start again at -1.
            closeSequenceTable();
            sequences.clear();
            // The manager's open transaction is aborted before the clear, so the next job begins a
            // new one against the cleared stores.
            manager.abortTransaction();
            environment.clear();
            // The Lucene files sit in a folder of their own, which is deleted apart from the
            // environment's stores.
            IOUtil.deleteRecursively(ExodusDirectory.getFolder(environment));
        }

        public synchronized void close() {
            // The table is closed before its environment.
            closeSequenceTable();
            environment.close();
        }

        private SingleColumnTable getSequenceTable() {
            if (sequenceTable == null) {
                // Without duplicates, each name keeps a single value, and a put replaces it.
                sequenceTable = new SingleColumnTable(environment, SEQUENCES_TABLE, StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES);
            }
            return sequenceTable;
        }

        private void closeSequenceTable() {
            if (sequenceTable != null) {
                sequenceTable.close();
                sequenceTable = null;
            }
        }
    }

    /**
     * Named counter: get() is the last value handed out (-1 before the first), increment() hands
     * out the next.
     */
    public static final class Sequence {

        /**
         * The last value handed out; dirty marks a value that flushSequences has not yet written.
         */
        private long value;
        private boolean dirty;

        private Sequence(final long value) {
            this.value = value;
        }

        public synchronized long get() {
            return value;
        }

        public synchronized long increment() {
            dirty = true;
            // Pre-increment, so starting from -1 the first call returns 0.
            return ++value;
        }
    }
}
