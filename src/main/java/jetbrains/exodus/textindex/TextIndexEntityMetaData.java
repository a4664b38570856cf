package jetbrains.exodus.textindex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The indexed fields of one entity type, each with the extractor of its text.
 */
public interface TextIndexEntityMetaData {

    String[] getFieldNames();

    @Nullable
    FieldTextExtractor getFieldTextExtractor(@NotNull String name);
}
