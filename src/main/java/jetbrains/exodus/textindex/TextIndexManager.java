package jetbrains.exodus.textindex;

import java.util.List;

import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Full-text index of entities: changed entities are queued for (re)indexing, removed ones for
 * deletion, and text queries give back the matching entities.
 */
public interface TextIndexManager {

    /**
     * Prepares the index before it is started; call once.
     */
    void init();

    /**
     * Queues indexing of the entity. Unless force, an entity already in the index is left as is.
     */
    void indexDocument(@NotNull EntityId id, boolean force);

    void deleteDocument(@NotNull EntityId id);

    /**
     * Drops every document.
     */
    void clearIndex();

    /**
     * Entities of the type (any indexed type if null) whose text matches the query, in one field
     * or (if null) in all their text. Query syntax is Lucene's; words must all match.
     */
    @NotNull
    EntityIterable search(@Nullable String entityType, @NotNull String query, @Nullable String fieldName);

    /**
     * {start, end} of each word of the text that matches one of the words of the query, with end
     * exclusive, in text order.
     */
    List<int[]> getOffsets(@NotNull String text, @NotNull String query);

    /**
     * Index jobs waiting.
     */
    int pendingDocs();

    /**
     * Bytes that the index occupies on disk.
     */
    long getStoreSize();

    void suspendIndexing();

    void resumeIndexing();

    boolean isSuspended();

    boolean getUseRussianStemmer();

    void setUseRussianStemmer(Boolean use);

    boolean getUseGermanStemmer();

    void setUseGermanStemmer(Boolean use);

    boolean getUseFrenchStemmer();

    void setUseFrenchStemmer(Boolean use);

    boolean getUseSpanishStemmer();

    void setUseSpanishStemmer(Boolean use);

    boolean getUseItalianStemmer();

    void setUseItalianStemmer(Boolean use);

    boolean getUsePortugueseStemmer();

    void setUsePortugueseStemmer(Boolean use);

    boolean getUseDutchStemmer();

    void setUseDutchStemmer(Boolean use);

    boolean getUseSwedishStemmer();

    void setUseSwedishStemmer(Boolean use);

    boolean getUseFinnishStemmer();

    void setUseFinishStemmer(Boolean use);

    boolean getUseDanishStemmer();

    void setUseDanishStemmer(Boolean use);

    boolean getUseNorwegianStemmer();

    void setUseNorwegianStemmer(Boolean use);

    boolean getUseCzechStemmer();

    void setUseCzechStemmer(Boolean use);

    boolean getUseLatvianStemmer();

    void setUseLatvianStemmer(Boolean use);

    boolean getUseGreekStemmer();

    void setUseGreekStemmer(Boolean use);

    boolean getUseArabicStemmer();

    void setUseArabicStemmer(Boolean use);
}
