package jetbrains.exodus.textindex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the text index holds: the indexed entity types with their fields, how wiki markup is taken
 * out of field text, and a label that changes whenever the index must be rebuilt.
 */
public interface TextIndexMetaData {

    @NotNull
    String[] getIndexedEntityTypes();

    @Nullable
    TextIndexEntityMetaData getEntityMetaData(@NotNull String entityType);

    RemoveWikiFunction getRemoveWikiFunction();

    void setRemoveWikiFunction(RemoveWikiFunction removeWikiFunction);

    String getVersionLabel();

    /**
     * Turns wiki markup into the plain text that gets indexed.
     */
    interface RemoveWikiFunction {

        String removeWiki(String source);
    }
}
