/*
 * Keeps a Lucene full-text index of entities in a directory built on the text store's data
 * environment, or in a RAM or debug directory chosen by system properties. Each entity becomes one
 * Lucene document keyed by a "typeIdzlocalId" term, holding one analyzed field per extracted text,
 * an "entire_doc" field with all text together, and a "code" field gathered from {code} wiki
 * blocks. Writes go through an IndexWriter opened in processorStarted or
 * beforeProcessingJobInternal and committed and closed in beforeCommit. Readers employ the shared,
 * reference-counted searcher and dismiss it in finally, while afterCommit replaces that searcher
 * when it is missing or stale.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.regex.Pattern;

import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.exodus.lucene.DebugExodusDirectory;
import jetbrains.exodus.lucene.ExodusDirectory;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.RAMDirectory;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextIndexManagerImpl extends TextIndexManagerBase {

    @NotNull
    @NonNls
    private static final String DEBUG_DIRECTORY_SETTING = "jetbrains.exodus.textindex.debugDirectory";
    /**
     * Consulted only when the debug directory property is not true, so the debug directory wins if
     * both are set.
     */
    @NotNull
    @NonNls
    private static final String RAM_DIRECTORY_SETTING = "jetbrains.exodus.textindex.RAMDirectory";
    @NotNull
    @NonNls
    private static final String ENTITY_ID_FIELD = "entity_id";
    @NotNull
    @NonNls
    private static final String CODE_FIELD = "code";
    @NotNull
    @NonNls
    private static final String START_CODE_WIKI_ELEMENT = "{code";
    private static final String END_CODE_WIKI_ELEMENT = "{code}";
    /**
     * Splits on the 'z' that entityIdTerm puts between type id and local id; decimal digits and a
     * minus sign never contain 'z', so a well-formed term gives exactly two parts.
     */
    private static final Pattern ID_SPLIT_PATTERN = Pattern.compile("z");
    /**
     * Age in milliseconds past indexSearcherBirthTicks after which afterCommit builds a new
     * searcher.
     */
    private static final int INDEX_SEARCHER_LIFE_DURATION = 60000;

    private final Analyzer trivialAnalyzer;
    private Directory directory;
    private IndexWriter indexWriter;
    /**
     * Volatile because readers take the reference without locking while invalidateIndexSearcher
     * swaps it.
     */
    private volatile IndexSearcherReference indexSearcherRef;
    private long indexSearcherBirthTicks;

    public TextIndexManagerImpl(@NotNull final DataEnvironment environment,
                                @NotNull final TextIndexMetaData metaData,
                                @NotNull final PersistentEntityStoreImpl store,
                                @NotNull final TransientEntityStore transientStore,
                                @NotNull final DecoratorJob transactionalDecoratorJob) throws Exception {
        super(environment, metaData, store, transientStore, transactionalDecoratorJob);
        // createDirectory reads textStore, so it has to run after the superclass constructor; no
        // searcher exists until invalidateIndexSearcher creates one.
        trivialAnalyzer = new SimpleAnalyzer(LUCENE_VERSION);
        createDirectory();
        indexSearcherRef = null;
        indexSearcherBirthTicks = 0;
    }

    @Override
    public void close() {
        super.close();
        // The writer must already have been committed and set to null by beforeCommit; a writer
        // still present means buffered changes were never committed.
        if (indexWriter != null) {
            throw new RuntimeException("IndexWriter not committed");
        }
        final IndexSearcherReference ref = indexSearcherRef;
        if (ref != null) {
            // The field is cleared before the release so no reader can employ a reference that is
            // being given up.
            indexSearcherRef = null;
            ref.dismiss();
        }
        try {
            directory.close();
        } catch (IOException e) {
            throw new PhysicalLayerException(e);
        }
        textStore.close();
    }

    @Override
    public long totalDocs() {
        final IndexSearcherReference ref = getEmployedIndexSearcherReference();
        try {
            // numDocs leaves out deleted documents and counts only what the current searcher
            // snapshot sees.
            return ref.get().getIndexReader().numDocs();
        } finally {
            ref.dismiss();
        }
    }

    @Override
    protected void doClearIndex() throws Exception {
        try {
            directory.close();
        } catch (IOException e) {
            // A failed close is only logged so that clearing still goes on: the store is emptied,
            // a fresh directory is built over it, and processorStarted opens a transaction and a
            // writer.
            logError("Failed to close Lucene directory", e);
        }
        textStore.clear();
        createDirectory();
        processorStarted();
    }

    @Override
    public void indexDocumentImpl(@NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData, @NotNull final StoreSession session) throws Exception {
        final EntityId id = entity.getId();
        // Deleting first makes reindexing replace the old document; Lucene applies a buffered
        // delete only to documents added before it, so the new one below survives.
        deleteDocumentImpl(id);
        Document doc = new Document();
        doc.add(new Field(ENTITY_ID_FIELD, entityIdTerm(id), Field.Store.YES, Field.Index.NOT_ANALYZED));
        final TextIndexMetaData.RemoveWikiFunction removeWikiFunction = getMetaData().getRemoveWikiFunction();
        final StringBuilder entireDocumentBuilder = new StringBuilder();
        for (final String fieldName : entityMetaData.getFieldNames()) {
            final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
            if (extractor == null) {
                throw new RuntimeException("No field text extractor for '" + fieldName + '\'');
            }
            final String fieldText = extractor.getText(entity);
            // Null or empty texts are skipped; the raw text, not the wiki-stripped one, goes into
            // the builder so the {code} markers can still be found, and " a the " before each
            // chunk keeps adjacent field texts apart.
            if (fieldText != null && fieldText.length() != 0) {
                doc.add(new Field(fieldName, removeWikiFunction.removeWiki(fieldText), Field.Store.NO, Field.Index.ANALYZED));
                entireDocumentBuilder.append(" a the ").append(fieldText);
            }
        }
        StringBuilder codeBuilder = null;
        final String entireDocumentText = entireDocumentBuilder.toString();
        // For "x {code:java}foo{code} y" the opening tag is found at 2 and its '}' at 12, the end
        // marker at 16, so substring(12, 16) gives "}foo"; the stray brace yields no token under
        // the letter-based SimpleAnalyzer. A block with no end marker runs to the end of the text.
        for (int startIndex = 0, i; ; ) {
            if ((startIndex = entireDocumentText.indexOf(START_CODE_WIKI_ELEMENT, startIndex)) < 0) {
                break;
            }
            if ((startIndex = entireDocumentText.indexOf('}', startIndex + START_CODE_WIKI_ELEMENT.length())) < 0) {
                break;
            }
            if ((i = entireDocumentText.indexOf(END_CODE_WIKI_ELEMENT, startIndex + 1)) < 0) {
                i = entireDocumentText.length();
            }
            if (codeBuilder == null) {
                codeBuilder = new StringBuilder();
            } else {
                codeBuilder.append(' ');
            }
            codeBuilder.append(entireDocumentText.substring(startIndex, i));
            // Restarting after the end marker's first character stops the closing "{code}" from
            // matching as a new opening tag.
            startIndex = i + 1;
        }
        // The code field is added only if at least one block was found, with blocks joined by
        // single spaces.
        if (codeBuilder != null) {
            doc.add(new Field(CODE_FIELD, codeBuilder.toString(), Field.Store.NO, Field.Index.ANALYZED));
        }
        doc.add(new Field("entire_doc", removeWikiFunction.removeWiki(entireDocumentText), Field.Store.NO, Field.Index.ANALYZED));
        indexWriter.addDocument(doc);
    }

    @Override
    public void deleteDocumentImpl(@NotNull final EntityId id) throws Exception {
        indexWriter.deleteDocuments(getEntityIdQuery(id));
    }

    @Override
    public void queueDeletionOfObsoleteDocuments(@NotNull final StoreSession session) throws Exception {
        final IndexSearcherReference ref = getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = ref.get();
            // Walks every document slot in the searcher snapshot, skipping deleted ones, and
            // queues deletion for ids whose entity is gone from the session; documents whose id
            // term cannot be parsed are left alone.
            for (int i = 0, maxDoc = indexSearcher.getIndexReader().maxDoc(); i < maxDoc; ++i) {
                if (indexSearcher.getIndexReader().isDeleted(i)) {
                    continue;
                }
                final Document d = indexSearcher.doc(i);
                final EntityId id = getDocumentEntityId(d);
                if (id != null && session.getEntity(id) == null) {
                    deleteDocument(id);
                }
            }
        } finally {
            ref.dismiss();
        }
    }

    /**
     * Spins until it holds a live reference: after employing, a user count of one means the
     * reference had already been dismissed by its owner, so it is released and the field is read
     * again.
     */
    IndexSearcherReference getEmployedIndexSearcherReference() {
        while (true) {
            final IndexSearcherReference result = indexSearcherRef;
            result.employ();
            if (result.getUserCount() > 1) {
                return result;
            }
            result.dismiss();
        }
    }

    @Override
    protected boolean isIndexed(@NotNull final EntityId id) throws Exception {
        final IndexSearcherReference ref = getEmployedIndexSearcherReference();
        try {
            // The id term is unique per entity, so exactly one hit means the entity has a document
            // in the searcher snapshot.
            return ref.get().search(getEntityIdQuery(id), 1).totalHits == 1;
        } finally {
            ref.dismiss();
        }
    }

    @Override
    protected void beforeCommit() throws Exception {
        // Commit then close; setting the field to null lets beforeProcessingJobInternal open a new
        // writer for the next job and lets close see that nothing is pending.
        indexWriter.commit();
        indexWriter.close();
        indexWriter = null;
    }

    @Override
    protected void afterCommit() throws Exception {
        // A new searcher is built only when none exists or the current one is older than
        // INDEX_SEARCHER_LIFE_DURATION.
        if (indexSearcherRef == null || System.currentTimeMillis() > (indexSearcherBirthTicks + INDEX_SEARCHER_LIFE_DURATION)) {
            invalidateIndexSearcher();
        }
    }

    @Override
    protected EntityIterable getSearchResults(@NotNull final org.apache.lucene.search.Query query, final int entityTypeId) throws IOException {
        return new HitsEntityIterable(this, query, entityTypeId);
    }

    @Override
    public void beforeProcessingJobInternal() {
        super.beforeProcessingJobInternal();
        // The writer is reopened lazily for each job after a commit; if that fails the error is
        // logged and the job continues without one.
        if (indexWriter == null) {
            try {
                createIndexWriter();
            } catch (IOException e) {
                logError(e.getLocalizedMessage(), e);
                return;
            }
        }
    }

    @Override
    protected void processorStarted() {
        // The transaction is begun before the writer is built; if building fails,
        // super.processorStarted is skipped.
        beginTransaction();
        try {
            createIndexWriter();
        } catch (Exception e) {
            logError(e.getLocalizedMessage(), e);
            return;
        }
        super.processorStarted();
    }

    void invalidateIndexSearcher() throws IOException {
        final IndexSearcherReference ref = indexSearcherRef;
        // The new reference is published before the old one is dismissed, so readers always find a
        // live searcher in the field.
        indexSearcherRef = new IndexSearcherReference(this, directory);
        if (ref != null) {
            ref.dismiss();
        }
    }

    private void createDirectory() throws IOException {
        final DataEnvironment environment = textStore.getEnvironment();
        // Lucene's own file locking is turned off for every directory kind chosen below.
        final NoLockFactory noLockFactory = NoLockFactory.getNoLockFactory();
        if (Boolean.getBoolean(DEBUG_DIRECTORY_SETTING)) {
            directory = new DebugExodusDirectory(environment, StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES, noLockFactory);
        } else if (Boolean.getBoolean(RAM_DIRECTORY_SETTING)) {
            directory = new RAMDirectory();
        } else {
            directory = new ExodusDirectory(environment, StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES, noLockFactory);
        }
    }

    private void createIndexWriter() throws IOException {
        final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(LUCENE_VERSION, getAnalyzer());
        indexWriterConfig.setMergeScheduler(new SerialMergeScheduler());
        // An unlimited document count together with a disabled RAM limit (-1) keeps added
        // documents buffered until commit instead of flushing them early.
        indexWriterConfig.setMaxBufferedDocs(Integer.MAX_VALUE);
        indexWriterConfig.setRAMBufferSizeMB(-1.0);
        indexWriterConfig.setMaxThreadStates(1);
        int pendingDocs = pendingDocs();
        final LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
        // With more than 100 pending documents, say 101, a merge factor of 20 cuts merging during
        // bulk indexing; otherwise 2 keeps the segment count small.
        if (pendingDocs > 100) {
            mergePolicy.setMergeFactor(20);
        } else {
            mergePolicy.setMergeFactor(2);
        }
        mergePolicy.setUseCompoundFile(false);
        mergePolicy.setCalibrateSizeByDeletes(false);
        indexWriterConfig.setMergePolicy(mergePolicy);
        indexWriter = new IndexWriter(directory, indexWriterConfig);
    }

    private static Query getEntityIdQuery(@NotNull final EntityId id) {
        return new TermQuery(new Term(ENTITY_ID_FIELD, entityIdTerm(id)));
    }

    private static String entityIdTerm(@NotNull final EntityId id) {
        final StringBuilder termBuilder = new StringBuilder(10);
        // Type 3 with local id 42 gives the term "3z42".
        termBuilder.append(id.getTypeId()).append('z').append(id.getLocalId());
        return termBuilder.toString();
    }

    @Nullable
    public static EntityId getDocumentEntityId(@NotNull final Document doc) {
        try {
            final String term = doc.get(ENTITY_ID_FIELD);
            // A missing field, a term without exactly two parts, or a part that is not numeric all
            // end in null, the first one through the exception caught below.
            final String[] idParts = ID_SPLIT_PATTERN.split(term);
            if (idParts.length != 2) {
                return null;
            }
            final int entityTypeId = Integer.parseInt(idParts[0]);
            final long entityLocalId = Long.parseLong(idParts[1]);
            return new PersistentEntityId(entityTypeId, entityLocalId);
        } catch (Throwable ignore) {
            // ignore
        }
        return null;
    }
}
