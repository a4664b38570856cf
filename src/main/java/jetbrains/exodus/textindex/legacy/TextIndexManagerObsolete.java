/*
 * Keeps a persistent inverted text index for entities in key-value tables: entity ids map to
 * sequential doc ids, terms to term ids (also stored reversed for suffix search), and ordered
 * pairs of nearby terms to phrase ids. Each term id and phrase id owns a posting list of doc ids,
 * and each doc id keeps its term and phrase id lists so it can be unindexed later. Indexing runs
 * the analyzer over every field, collects ids, then adds the doc id to each posting list. Changed
 * posting lists stay in per-thread dirty maps until beforeCommit writes them inside the current
 * transaction. Lucene Query objects are turned into combinations of HitsIterable over those
 * posting lists.
 */
package jetbrains.exodus.textindex.legacy;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jetbrains.exodus.core.dataStructures.IntArrayList;
import jetbrains.exodus.core.dataStructures.SoftIntObjectCache;
import jetbrains.exodus.core.dataStructures.SoftLongObjectCache;
import jetbrains.exodus.core.dataStructures.SoftObjectCache;
import jetbrains.exodus.core.dataStructures.skiplists.IntSkipList;
import jetbrains.exodus.core.execution.DecoratorJob;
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
import jetbrains.exodus.database.impl.TwoColumnTable;
import jetbrains.exodus.database.impl.bindings.StringBinding;
import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;
import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.StatefulStoreCursor;
import jetbrains.exodus.database.persistence.Store;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import jetbrains.exodus.database.persistence.TransactionDescriptor;
import jetbrains.exodus.database.persistence.exceptions.LockConflictException;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.exodus.textindex.legacy.hits.HitsIterable;
import jetbrains.exodus.textindex.legacy.hits.HitsWrapperEntityIterable;
import jetbrains.exodus.textindex.legacy.hits.JoinHitsIterable;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All writes go through checkTxn and therefore need an active transaction, while lookups use
 * getTransaction directly. Dirty posting lists may only be touched on the delegate's job-processor
 * thread.
 */
public class TextIndexManagerObsolete extends TextIndexManagerBase {

    private static final int TERM_CACHE_SIZE = 4096;
    private static final int TERM_FORMS_CACHE_SIZE = 4096;
    private static final int PHRASE_CACHE_SIZE = 4096;
    /**
     * Two consecutive tokens form a phrase only when the next token starts fewer than this many
     * characters after the previous one ends: with previous end 10, a start of 32 passes (10 + 23
     * = 33 > 32), a start of 33 does not.
     */
    private static final int PHRASE_BREAKING_DISTANCE = 23;

    @NotNull
    private final static String DOCUMENTS_TABLE = "__textindex#documents"; // entity id -> doc id
    @NotNull
    private final static String TERMS_TABLE = "__textindex#terms"; // term -> term id
    @NotNull
    private final static String TERMS_REVERSED_TABLE = "__textindex#terms_reversed"; // reversed term -> term id
    @NotNull
    private final static String PHRASES_TABLE = "__textindex#phrases"; // phrase key -> phrase id
    @NotNull
    private final static String TERM_FORMS_TABLE = "__textindex#term_forms"; // term id -> term form
    /**
     * Each posting list is one stored value holding all doc ids for the key, read and rewritten as
     * a whole.
     */
    @NotNull
    private final static String TERM_POSTING_LISTS_TABLE = "__textindex#term_posting_lists"; // term id -> doc id list
    @NotNull
    private final static String PHRASE_POSTING_LISTS_TABLE = "__textindex#phrase_posting_lists"; // phrase id -> doc id list
    @NotNull
    private final static String DOCUMENT_TERMS_TABLE = "__textindex#document_terms"; // doc id -> term id list
    @NotNull
    private final static String DOCUMENT_PHRASES_TABLE = "__textindex#document_phrases"; // doc id -> phrase id list
    /**
     * The doc, term and phrase ids are all handed out by these three sequences in textStore, which
     * beforeCommit flushes.
     */
    @NotNull
    private static final String DOC_ID_SEQUENCE = "__textindex#sequence#docid";
    @NotNull
    private static final String TERM_ID_SEQUENCE = "__textindex#sequence#termid";
    @NotNull
    private static final String PHRASE_ID_SEQUENCE = "__textindex#sequence#phraseid";

    /**
     * Shared empty result for prefix and suffix lookups that find nothing.
     */
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * Two-column table used in both directions: get maps entity id to doc id, get2 maps doc id
     * back to entity id.
     */
    private TwoColumnTable documents;
    private SingleColumnTable terms; // direct word order
    private SingleColumnTable termsReversed; // reversed word order
    private SingleColumnTable phrases;
    private SingleColumnTable termForms;
    private SingleColumnTable termPostingLists;
    private SingleColumnTable phrasePostingLists;
    private SingleColumnTable documentTerms;
    private SingleColumnTable documentPhrases;

    /**
     * Read and written only inside synchronized (termsCache) blocks in the helper methods below.
     */
    @NotNull
    private final SoftObjectCache<String, Integer> termsCache; // term -> term id
    /**
     * Keyed by the form exactly as it appears in the text; used only to skip repeated writes in
     * updateForm.
     */
    private final SoftObjectCache<String, Integer> termFormsCache; // term form -> term id
    /**
     * Keys pack the first term id into the low 32 bits and the second into the high 32 bits; see
     * getPhraseId.
     */
    private final SoftLongObjectCache<Integer> phraseCache; // phrase key -> phrase id
    /**
     * Posting lists loaded or changed in the current transaction, keyed by term id; the TreeMap
     * makes flushDirtyLists write them in ascending id order.
     */
    private final TreeMap<Integer, PostingList> dirtyTermPostingLists;
    private final SoftIntObjectCache<PostingList> termPostingListsCache;
    private final TreeMap<Integer, PostingList> dirtyPhrasePostingLists;
    private final SoftIntObjectCache<PostingList> phrasePostingListsCache;

    /**
     * Tables are opened before the caches are built, and any failure while opening them is
     * rethrown unchecked.
     */
    public TextIndexManagerObsolete(@NotNull final DataEnvironment environment,
                           @NotNull final TextIndexMetaData metaData,
                           @NotNull final PersistentEntityStoreImpl store,
                           @NotNull final TransientEntityStore transientStore,
                           @NotNull final DecoratorJob transactionalDecoratorJob) throws Exception {
        super(environment, metaData, store, transientStore, transactionalDecoratorJob);

        try {
            openTables();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        termsCache = new SoftObjectCache<String, Integer>(TERM_CACHE_SIZE);
        termFormsCache = new SoftObjectCache<String, Integer>(TERM_FORMS_CACHE_SIZE);
        phraseCache = new SoftLongObjectCache<Integer>(PHRASE_CACHE_SIZE);
        dirtyTermPostingLists = new TreeMap<Integer, PostingList>();
        termPostingListsCache = new SoftIntObjectCache<PostingList>();
        dirtyPhrasePostingLists = new TreeMap<Integer, PostingList>();
        phrasePostingListsCache = new SoftIntObjectCache<PostingList>();
        logInfo("Created successfully.");
    }

    /**
     * Closes the tables before textStore, since the tables are opened on textStore's environment.
     */
    @Override
    public void close() {
        super.close();
        logInfo("Terms cache hit rate: ", termsCache.hitRate() * 100.0, "%");
        logInfo("Term forms cache hit rate: ", termFormsCache.hitRate() * 100.0, "%");
        logInfo("Phrases cache hit rate: ", phraseCache.hitRate() * 100.0, "%");
        logInfo("Term posting lists cache hit rate: ", termPostingListsCache.hitRate() * 100.0, "%");
        logInfo("Phrase posting lists cache hit rate: ", phrasePostingListsCache.hitRate() * 100.0, "%");
        closeTables();
        textStore.close();
        logInfo("Closed successfully.");
    }

    /**
     * One past the doc id sequence's current value; queueDeletionOfObsoleteDocuments uses it as
     * the exclusive upper bound when scanning doc ids.
     */
    @Override
    public long totalDocs() {
        return textStore.getSequence(DOC_ID_SEQUENCE).get() + 1;
    }

    /**
     * Caches are emptied before the store is cleared so that no cached id outlives the data it
     * points to. The tables are closed around textStore.clear() and reopened afterwards, so the
     * fields refer to fresh tables.
     */
    @Override
    public void doClearIndex() throws Exception {
        clearTermCache();
        clearEntityIdCache();
        termFormsCache.clear();
        synchronized (phraseCache) {
            phraseCache.clear();
        }
        termPostingListsCache.clear();
        phrasePostingListsCache.clear();
        closeTables();
        textStore.clear();
        openTables();
    }

    /**
     * A document that is already indexed keeps its doc id: its old terms and phrases are first
     * removed from the posting lists, and the new ones are then added. The two skip lists collect
     * distinct ids across all fields. A field with no extractor aborts indexing, while null or
     * empty text just skips the field.
     */
    @Override
    public void indexDocumentImpl(@NotNull final Entity entity,
                            @NotNull final TextIndexEntityMetaData entityMetaData,
                            @NotNull final StoreSession session) throws Exception {
        final EntityId id = entity.getId();
        long docId = getDocId(id, false);
        if (docId >= 0) {
            // the entity is already indexed => un-index
            deleteDocumentImpl(docId);
        } else {
            // the entity is not indexed => index
            docId = getDocId(id, true);
        }
        final IntSkipList documentTerms = new IntSkipList();
        final IntSkipList documentPhrases = new IntSkipList();
        for (final String fieldName : entityMetaData.getFieldNames()) {
            final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
            if (extractor == null) {
                throw new RuntimeException("No field text extractor for '" + fieldName + "'");
            }
            final String fieldText = extractor.getText(entity);
            if (fieldText == null || fieldText.length() == 0) continue;
            indexField(fieldText, documentTerms, documentPhrases);
        }
        saveOccurences(docId, documentTerms, documentPhrases);
    }

    /**
     * Does nothing for an entity with no doc id. The entity-to-doc-id mapping stays in the
     * documents table, so the same doc id is reused if the entity is indexed again.
     */
    @Override
    public void deleteDocumentImpl(@NotNull final EntityId id) throws Exception {
        final long docId = getDocId(id, false);
        if (docId < 0) return;
        final String idStr = id.toString();
        logDebug("Started deletion of ", idStr, " from text index.");
        deleteDocumentImpl(docId);
        logDebug("Finished deletion of ", idStr, " from text index.");
    }

    /**
     * Scans every doc id from zero, calling totalDocs() again on each pass. Ids with no mapped
     * entity are skipped, and an entity the session can no longer load is queued for deletion
     * rather than removed here.
     */
    @Override
    public void queueDeletionOfObsoleteDocuments(@NotNull final StoreSession session) throws Exception {
        // go through all indexed docs and check their existence
        for (long docId = 0; docId < totalDocs(); ++docId) {
            final EntityId id = getEntityId(docId);
            if (id == null) continue;
            if (session.getEntity(id) == null) {
                deleteDocument(id);
            }
        }
    }

    @Override
    protected boolean isIndexed(@NotNull final EntityId id) throws Exception {
        return getDocId(id, false) >= 0;
    }

    /**
     * Returns -1 when the entity has no doc id and create is false. With create set, it takes the
     * next sequence value and stores the entity-to-doc mapping only, so the reverse lookup in
     * getEntityId works through get2 on the same table.
     */
    private long getDocId(@NotNull final EntityId id, boolean create) {
        final ArrayByteIterable entityIdEntry = TextIndexBindings.entityIdToEntry(id);
        final ByteIterable docIdEntry = documents.get(entityIdEntry);
        if (docIdEntry != null) return Bindings.entryToCompressedLong(docIdEntry);
        if (create) {
            final long result = textStore.getSequence(DOC_ID_SEQUENCE).increment();
            documents.put(entityIdEntry, Bindings.compressedLongToEntry(result));
            return result;
        }
        return -1;
    }

    /**
     * Misses are not cached, so a doc id with no entity is looked up in the table again on every
     * call.
     */
    @Nullable
    public EntityId getEntityId(final long docId) throws Exception {
        EntityId result = getCachedEntityId(docId);
        if (result == null) {
            final ArrayByteIterable docIdEntry = Bindings.compressedLongToEntry(docId);
            final ByteIterable entityIdEntry = documents.get2(docIdEntry);
            result = (entityIdEntry == null) ? null : TextIndexBindings.entryToEntityId(entityIdEntry);
            if (result != null) {
                cacheEntityId(docId, result);
            }
        }
        return result;
    }

    /**
     * An unknown term gets id -1 and therefore yields EMPTY. Only wildcard patterns starting with
     * '*' become suffix searches; other wildcards and any other query type fall through to looking
     * up query.toString() as a literal term.
     */
    @NotNull
    public HitsIterable processQuery(@NotNull final Query query) throws Exception {
        if (query instanceof TermQuery) {
            final Term term = ((TermQuery) query).getTerm();
            return searchTermOccurences(getTermId(term.text(), false));
        }
        if (query instanceof BooleanQuery) {
            return processBooleanQuery((BooleanQuery) query);
        }
        if (query instanceof PrefixQuery) {
            return processPrefixQuery((PrefixQuery) query);
        }
        if (query instanceof PhraseQuery) {
            return processPhraseQuery((PhraseQuery) query);
        }
        if (query instanceof WildcardQuery) {
            final WildcardQuery wildcardQuery = (WildcardQuery) query;
            final Term term = wildcardQuery.getTerm();
            if (term.text().startsWith("*")) {
                return processSuffixQuery(wildcardQuery);
            }
        }
        return searchTermOccurences(getTermId(query.toString(), false));
    }

    /**
     * Runs inside the committing transaction: both dirty maps are written and emptied, then the id
     * sequences are persisted.
     */
    @Override
    protected void beforeCommit() throws Exception {
        flushDirtyLists(termPostingLists, dirtyTermPostingLists);
        flushDirtyLists(phrasePostingLists, dirtyPhrasePostingLists);
        textStore.flushSequences();
    }

    @Override
    protected void afterCommit() throws Exception {
    }

    /**
     * Returns a lazy wrapper; the query is processed only when the result is iterated.
     */
    @Override
    protected EntityIterable getSearchResults(@NotNull final Query query, final int entityTypeId) {
        return new HitsWrapperEntityIterable(this, query, entityTypeId);
    }

    /**
     * Lookup order is dirty map, then soft cache, then the store. A missing store entry yields an
     * empty list. A store read that hits LockConflictException is retried, up to 21 attempts in
     * total (i counts 0 to 20), and the last conflict is rethrown. When a dirty map is given, the
     * loaded list is put into it, so later edits in the same transaction work on that same
     * instance, which is also the one placed in the cache.
     */
    @NotNull
    PostingList getPostingList(@NotNull final SingleColumnTable postingLists,
                               @Nullable final TreeMap<Integer, PostingList> dirtyLists,
                               @Nullable final SoftIntObjectCache<PostingList> cache, final int id) throws PhysicalLayerException {
        PostingList postingList = null;
        if (dirtyLists != null) {
            if (!((ThreadJobProcessor) delegate).isCurrentThread()) {
                throw new RuntimeException("Dirty posting lists are accessible only in the text index manager's thread.");
            }
            postingList = dirtyLists.get(id);
        }
        if (postingList == null) {
            if (cache != null) {
                postingList = cache.tryKey(id);
            }
            if (postingList == null) {
                for (int i = 0; ; ) {
                    try {
                        final ArrayByteIterable idEntry = Bindings.compressedIntToEntry(id);
                        final Store postingListsDb = postingLists.getDatabase();
                        final ByteIterable postingListEntry = postingListsDb.get(getTransaction(), idEntry);
                        postingList = (postingListEntry == null) ? new PostingList(new long[0]) : TextIndexBindings.entryToDocIdList(postingListEntry);
                        if (cache != null) {
                            cache.cacheObject(id, postingList);
                        }
                        break;
                    } catch (LockConflictException e) {
                        if (i == 20) {
                            throw e;
                        }
                        ++i;
                    }
                }
            }
            if (dirtyLists != null) {
                if (!((ThreadJobProcessor) delegate).isCurrentThread()) {
                    throw new RuntimeException("Dirty posting lists are accessible only in the text index manager's thread.");
                }
                dirtyLists.put(id, postingList);
            }
        }
        return postingList;
    }

    /**
     * Only lists flagged dirty are written. A list left with no ids is deleted from the store
     * instead of being stored empty. The map is cleared afterwards, so the next transaction loads
     * lists again from the cache or the store.
     */
    private void flushDirtyLists(@NotNull final SingleColumnTable postingLists,
                                 @NotNull final TreeMap<Integer, PostingList> dirtyLists) throws PhysicalLayerException {
        final Store database = postingLists.getDatabase();
        for (final Integer id : dirtyLists.keySet()) {
            final PostingList dirtyList = dirtyLists.get(id);
            if (dirtyList.isDirty()) {
                final ArrayByteIterable idEntry = Bindings.compressedIntToEntry(id);
                if (dirtyList.getIds().length == 0) { // delete
                    database.delete(checkTxn(), idEntry);
                    continue;
                }
                database.put(checkTxn(), idEntry, TextIndexBindings.docIdListToEntry(dirtyList));
            }
        }
        dirtyLists.clear();
    }

    /**
     * Returns -1 on a cache miss, matching the not-found value of getTermId.
     */
    private int getCachedTermId(@NotNull final String term) {
        synchronized (termsCache) {
            final Integer result = termsCache.tryKey(term);
            return result == null ? -1 : result;
        }
    }

    /**
     * Keeps the first id cached for a term and never replaces it.
     */
    private void cacheTermId(@NotNull final String term, final int termId) {
        synchronized (termsCache) {
            if (termsCache.getObject(term) == null) {
                termsCache.cacheObject(term, termId);
            }
        }
    }

    private void clearTermCache() {
        synchronized (termsCache) {
            termsCache.clear();
        }
    }

    /**
     * Checks the cache, then the terms table. With create set, an unknown term gets the next
     * sequence value, cast to int, and is written to both the forward table and the reversed table
     * under the reversed term. Only non-negative ids are cached, so a miss is looked up in the
     * table again next time.
     */
    private int getTermId(@NotNull final String term, final boolean create) {
        int result = getCachedTermId(term);
        if (result < 0) {
            final Store terms = this.terms.getDatabase();
            ArrayByteIterable termEntry = Bindings.stringToEntry(term);
            ByteIterable termIdEntry = terms.get(getTransaction(), termEntry);
            if (termIdEntry != null) {
                result = Bindings.entryToCompressedInt(termIdEntry);
            }
            if (result < 0 && create) {
                result = (int) textStore.getSequence(TERM_ID_SEQUENCE).increment();
                termIdEntry = Bindings.compressedIntToEntry(result);
                terms.put(checkTxn(), termEntry, termIdEntry);
                termEntry = Bindings.stringToEntry(reverse(term));
                termsReversed.getDatabase().put(checkTxn(), termEntry, termIdEntry);
            }
            if (result >= 0) {
                cacheTermId(term, result);
            }
        }
        return result;
    }

    /**
     * Matches terms starting with the analyzed (stemmed) prefix, and also with the raw prefix when
     * the stem doesn't already cover it.
     */
    private int[] getTermIdsByPrefix(@NotNull final String prefix) throws Exception {
        return getTermIdsByPrefix(prefix, stemSingleWord(prefix), terms.getDatabase());
    }

    /**
     * Suffix search becomes prefix search over reversed terms: suffix "ing" is looked up as prefix
     * "gni" in the reversed table.
     */
    private int[] getTermIdsBySuffix(@NotNull final String suffix) throws Exception {
        return getTermIdsByPrefix(reverse(suffix), reverse(stemSingleWord(suffix)), termsReversed.getDatabase());
    }

    /**
     * Phrases are ordered pairs, so (a, b) and (b, a) get different ids. With non-negative ids,
     * first 5 and second 2 give cache key 5 + (2 << 32) = 8589934597. Returns -1 when the pair is
     * unknown and create is false.
     */
    private int getPhraseId(final int firstTermId, final int secondTermId, final boolean create) {
        final long cacheKey = firstTermId + ((long) secondTermId << 32);
        int result = -1;
        synchronized (phraseCache) {
            final Integer phraseId = phraseCache.tryKey(cacheKey);
            if (phraseId != null) {
                result = phraseId;
            }
        }
        if (result < 0) {
            final Store phrases = this.phrases.getDatabase();
            final ArrayByteIterable phraseEntry = TextIndexBindings.phraseToEntry(new PhraseKey(firstTermId, secondTermId));
            final ByteIterable phraseIdEntry = phrases.get(getTransaction(), phraseEntry);
            if (phraseIdEntry != null) {
                result = Bindings.entryToCompressedInt(phraseIdEntry);
            }
            if (result < 0 && create) {
                result = (int) textStore.getSequence(PHRASE_ID_SEQUENCE).increment();
                phrases.put(checkTxn(), phraseEntry, Bindings.compressedIntToEntry(result));
            }
            if (result >= 0) {
                synchronized (phraseCache) {
                    if (phraseCache.getObject(cacheKey) == null) {
                        phraseCache.cacheObject(cacheKey, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * lastTermId starts at -1 for each call, so phrases never join the last token of one field to
     * the first token of the next. For each token, the text slice at its offsets is compared with
     * the analyzed term ignoring case, and only a slice that differs beyond case is recorded as a
     * form of that term.
     */
    private void indexField(@NotNull final String fieldText,
                            @NotNull final IntSkipList documentTerms,
                            @NotNull final IntSkipList documentPhrases) throws Exception {
        int lastTermId = -1;
        int lastEndOffset = -1;
        final TokenStream tokenStream = getAnalyzer().tokenStream("", new StringReader(fieldText));
        try {
            while (tokenStream.incrementToken()) {
                final String term = tokenStream.getAttribute(CharTermAttribute.class).toString();
                final int termId = getTermId(term, true);
                if (documentTerms.search(termId) == null) {
                    documentTerms.add(termId);
                }
                final OffsetAttribute offset = tokenStream.getAttribute(OffsetAttribute.class);
                final int startOffset = offset.startOffset();
                final int endOffset = offset.endOffset();
                if (lastTermId >= 0 && lastEndOffset + PHRASE_BREAKING_DISTANCE > startOffset) {
                    final int phraseId = getPhraseId(lastTermId, termId, true);
                    if (documentPhrases.search(phraseId) == null) {
                        documentPhrases.add(phraseId);
                    }
                }
                final String termForm = fieldText.substring(startOffset, endOffset);
                if (!term.equalsIgnoreCase(termForm)) {
                    updateForm(termId, termForm);
                }
                lastTermId = termId;
                lastEndOffset = endOffset;
            }
        } finally {
            tokenStream.close();
        }
    }

    /**
     * Reads the document's stored term and phrase id lists, deletes them, then removes the doc id
     * from each matching posting list through the dirty maps. The removals reach the store only
     * when beforeCommit flushes those maps.
     */
    private void deleteDocumentImpl(final long docId) throws Exception {
        final ArrayByteIterable docIdEntry = Bindings.compressedLongToEntry(docId);
        final Store documentTerms = this.documentTerms.getDatabase();
        final ByteIterable termListEntry = documentTerms.get(checkTxn(), docIdEntry);
        if (termListEntry != null) {
            final IntSkipList terms = TextIndexBindings.entryToTermIdList(termListEntry);
            documentTerms.delete(checkTxn(), docIdEntry);
            for (IntSkipList.SkipListNode node = terms.getMinimumNode(); node != null; node = terms.getNext(node)) {
                getPostingList(termPostingLists, dirtyTermPostingLists, termPostingListsCache, node.getKey()).remove(docId);
            }
        }
        final Store documentPhrases = this.documentPhrases.getDatabase();
        final ByteIterable phraseListEntry = documentPhrases.get(checkTxn(), docIdEntry);
        if (phraseListEntry != null) {
            final IntSkipList phrases = TextIndexBindings.entryToTermIdList(phraseListEntry);
            documentPhrases.delete(checkTxn(), docIdEntry);
            for (IntSkipList.SkipListNode node = phrases.getMinimumNode(); node != null; node = phrases.getNext(node)) {
                getPostingList(phrasePostingLists, dirtyPhrasePostingLists, phrasePostingListsCache, node.getKey()).remove(docId);
            }
        }
    }

    /**
     * The per-document id lists are written at once, even when empty. The doc id is added to each
     * posting list through the dirty maps, so those additions are persisted in beforeCommit.
     */
    private void saveOccurences(final long docId,
                                @NotNull final IntSkipList termIds,
                                @NotNull final IntSkipList phraseIds) throws PhysicalLayerException {
        final ArrayByteIterable docIdEntry = Bindings.compressedLongToEntry(docId);
        documentTerms.getDatabase().put(checkTxn(), docIdEntry, TextIndexBindings.termIdListToEntry(termIds));
        for (IntSkipList.SkipListNode node = termIds.getMinimumNode(); node != null; node = termIds.getNext(node)) {
            getPostingList(termPostingLists, dirtyTermPostingLists, termPostingListsCache, node.getKey()).add(docId);
        }
        documentPhrases.getDatabase().put(checkTxn(), docIdEntry, TextIndexBindings.termIdListToEntry(phraseIds));
        for (IntSkipList.SkipListNode node = phraseIds.getMinimumNode(); node != null; node = phraseIds.getNext(node)) {
            getPostingList(phrasePostingLists, dirtyPhrasePostingLists, phrasePostingListsCache, node.getKey()).add(docId);
        }
    }

    /**
     * The cache holds only the last term id seen for each exact form, so a form seen again for the
     * same term skips the store. The table allows duplicates and stores forms lowercased, so one
     * term id can hold many forms; the exists check stops the same pair being stored twice.
     */
    private void updateForm(final int termId, @NotNull final String form) throws PhysicalLayerException {
        final Integer aTerm = termFormsCache.tryKey(form);
        if (aTerm != null && termId == aTerm) {
            return;
        }
        termFormsCache.cacheObject(form, termId);
        final Store termForms = this.termForms.getDatabase();
        final ByteIterable termIdEntry = Bindings.compressedIntToEntry(termId);
        final ByteIterable formEntry = Bindings.stringToEntry(form.toLowerCase());
        if (!termForms.exists(getTransaction(), termIdEntry, formEntry)) {
            termForms.put(checkTxn(), termIdEntry, formEntry);
        }
    }

    /**
     * MUST clauses intersect and SHOULD clauses join into one running result, and clauses of any
     * other occur type are ignored. An empty MUST result returns EMPTY at once. Order matters:
     * [SHOULD a, MUST b] gives b ∩ a, while [MUST b, SHOULD a] gives b ∪ a.
     */
    @NotNull
    private HitsIterable processBooleanQuery(@NotNull final BooleanQuery bq) throws Exception {
        HitsIterable it = null;
        for (final BooleanClause clause : bq.getClauses()) {
            final BooleanClause.Occur occur = clause.getOccur();
            final HitsIterable subHits = processQuery(clause.getQuery());
            if (occur == BooleanClause.Occur.MUST) {
                if (subHits == HitsIterable.EMPTY) {
                    return HitsIterable.EMPTY;
                }
                if (it == null) {
                    it = subHits;
                } else {
                    it = subHits.intersect(it);
                }
            } else if (occur == BooleanClause.Occur.SHOULD) {
                if (subHits != HitsIterable.EMPTY) {
                    if (it == null) {
                        it = subHits;
                    } else {
                        it = it.join(subHits);
                    }
                }
            }
        }
        return it == null ? HitsIterable.EMPTY : it;
    }

    /**
     * Joins the hits of every matching term through a balanced join; no matching term yields
     * EMPTY.
     */
    @NotNull
    private HitsIterable processPrefixQuery(@NotNull final PrefixQuery pq) throws Exception {
        final Term prefix = pq.getPrefix();
        final int[] termIdsByPrefix = getTermIdsByPrefix(prefix.text());
        final List<HitsIterable> listOfHits = new ArrayList<HitsIterable>(termIdsByPrefix.length);
        for (final int termId : termIdsByPrefix) {
            listOfHits.add(searchTermOccurences(termId));
        }
        return listOfHits.size() == 0 ? HitsIterable.EMPTY :
                JoinHitsIterable.getBalancedJoin(this, listOfHits);
    }

    /**
     * Splits the phrase into consecutive pairs and intersects their hits: "a b c" needs documents
     * holding both the pair (a, b) and the pair (b, c). A single term is a plain term search, and
     * any unknown later term, unknown pair or empty pair hit list yields EMPTY.
     */
    @NotNull
    private HitsIterable processPhraseQuery(@NotNull final PhraseQuery pq) throws Exception {
        final Term[] terms = pq.getTerms();
        if (terms.length == 0) {
            return HitsIterable.EMPTY;
        }
        int lastTermId = getTermId(terms[0].text(), false);
        if (terms.length == 1) {
            return searchTermOccurences(lastTermId);
        }
        HitsIterable it = null;
        for (int i = 1; i < terms.length; ++i) {
            final int termId = getTermId(terms[i].text(), false);
            if (termId < 0) {
                return HitsIterable.EMPTY;
            }
            final int phraseId = getPhraseId(lastTermId, termId, false);
            if (phraseId < 0) {
                return HitsIterable.EMPTY;
            }
            final HitsIterable subHits = searchPhraseOccurences(phraseId);
            if (subHits == HitsIterable.EMPTY) {
                return HitsIterable.EMPTY;
            }
            if (it == null) {
                it = subHits;
            } else {
                it = subHits.intersect(it);
            }
            lastTermId = termId;
        }
        return it == null ? HitsIterable.EMPTY : it;
    }

    /**
     * An empty prefix yields no ids. The cursor scans upward from the stemmed prefix while keys
     * still start with it. A second scan by the raw prefix runs only if the stem is neither a
     * prefix nor a suffix of it. For example, with prefix "runn" and stem "run" the second scan is
     * skipped, because every key starting with "runn" was already found. The second scan skips ids
     * already collected.
     */
    private int[] getTermIdsByPrefix(@NotNull final String prefix,
                                     @NotNull final String stemmedPrefix,
                                     @NotNull final Store terms) throws PhysicalLayerException {
        if (prefix.length() == 0) {
            return EMPTY_INT_ARRAY;
        }
        IntArrayList result = null;
        final StatefulStoreCursor cursor = terms.openCursor(getTransaction());
        try {
            if (cursor.getSearchKeyRange(Bindings.stringToEntry(stemmedPrefix)) != null) {
                do {
                    final String term = StringBinding.entryToString(cursor.getKey());
                    if (!term.startsWith(stemmedPrefix)) {
                        break;
                    }
                    if (result == null) {
                        result = new IntArrayList();
                    }
                    result.add(Bindings.entryToCompressedInt(cursor.getValue()));
                } while (cursor.getNext());
            }
            if (!prefix.startsWith(stemmedPrefix) && !prefix.endsWith(stemmedPrefix)) {
                if (cursor.getSearchKeyRange(Bindings.stringToEntry(prefix)) != null) {
                    do {
                        final String term = StringBinding.entryToString(cursor.getKey());
                        if (!term.startsWith(prefix)) {
                            break;
                        }
                        if (result == null) {
                            result = new IntArrayList();
                        }
                        final int value = Bindings.entryToCompressedInt(cursor.getValue());
                        if (!result.contains(value)) {
                            result.add(value);
                        }
                    } while (cursor.getNext());
                }
            }
        } finally {
            cursor.close();
        }
        return result == null ? EMPTY_INT_ARRAY : result.toArray();
    }

    /**
     * Only the one leading '*' is removed; the rest of the pattern is treated as literal suffix
     * text.
     */
    @NotNull
    private HitsIterable processSuffixQuery(@NotNull final WildcardQuery wcq) throws Exception {
        final Term suffix = wcq.getTerm();
        String suffixText = suffix.text();
        if (suffixText.startsWith("*")) {
            suffixText = suffixText.substring(1);
        }
        final int[] termIdsByPrefix = getTermIdsBySuffix(suffixText);
        final List<HitsIterable> listOfHits = new ArrayList<HitsIterable>(termIdsByPrefix.length);
        for (final int termId : termIdsByPrefix) {
            listOfHits.add(searchTermOccurences(termId));
        }
        return listOfHits.size() == 0 ? HitsIterable.EMPTY :
                JoinHitsIterable.getBalancedJoin(this, listOfHits);
    }

    /**
     * A negative term id, meaning not found, yields EMPTY without touching the store.
     */
    @NotNull
    private HitsIterable searchTermOccurences(final int termId) throws Exception {
        return termId >= 0 ? new PostingListIterable(this, termPostingLists, termId) : HitsIterable.EMPTY;
    }

    @NotNull
    private HitsIterable searchPhraseOccurences(final int phraseId) throws Exception {
        return phraseId >= 0 ? new PostingListIterable(this, phrasePostingLists, phraseId) : HitsIterable.EMPTY;
    }

    /**
     * Tables scanned by key or looked up by string key use prefixing. Only termForms allows
     * duplicates, so one term id can hold several forms.
     */
    private void openTables() throws Exception {
        documents = new TwoColumnTable(textStore.getEnvironment(), DOCUMENTS_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        terms = new SingleColumnTable(textStore.getEnvironment(), TERMS_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        termsReversed = new SingleColumnTable(textStore.getEnvironment(), TERMS_REVERSED_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        phrases = new SingleColumnTable(textStore.getEnvironment(), PHRASES_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        termForms = new SingleColumnTable(textStore.getEnvironment(), TERM_FORMS_TABLE,
                StoreConfiguration.DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING);
        termPostingLists = new SingleColumnTable(textStore.getEnvironment(), TERM_POSTING_LISTS_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES);
        phrasePostingLists = new SingleColumnTable(textStore.getEnvironment(), PHRASE_POSTING_LISTS_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES);
        documentTerms = new SingleColumnTable(textStore.getEnvironment(), DOCUMENT_TERMS_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES);
        documentPhrases = new SingleColumnTable(textStore.getEnvironment(), DOCUMENT_PHRASES_TABLE,
                StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES);
    }

    private void closeTables() throws PhysicalLayerException {
        documents.close();
        terms.close();
        termsReversed.close();
        phrases.close();
        termForms.close();
        termPostingLists.close();
        phrasePostingLists.close();
        documentTerms.close();
        documentPhrases.close();
    }

    /**
     * For example, "abc" becomes "cba"; used to build and query the reversed-term table.
     */
    private static String reverse(@NotNull String s) {
        final StringBuilder builder = new StringBuilder(s.length());
        builder.append(s);
        return builder.reverse().toString();
    }

    /**
     * Write paths call this so that a missing transaction fails clearly instead of being passed to
     * the store.
     */
    private TransactionDescriptor checkTxn() {
        final TransactionDescriptor txn = getTransaction();
        if (txn == null) {
            throw new RuntimeException("Index update needs a transaction.");
        }
        return txn;
    }

    /**
     * Returns the analyzer's first token for the word, or the word unchanged when the analyzer
     * produces no token.
     */
    private String stemSingleWord(@NotNull String word) throws IOException {
        final TokenStream tokenStream = getAnalyzer().tokenStream("", new StringReader(word));
        try {
            if (tokenStream.incrementToken()) {
                word = tokenStream.getAttribute(CharTermAttribute.class).toString();
            }
        } finally {
            tokenStream.close();
        }
        return word;
    }
}
