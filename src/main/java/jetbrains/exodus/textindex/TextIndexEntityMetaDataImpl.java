/*
 * Holds, for one entity type, the text extractors keyed by field name, and hands out the field
 * names as an array that is built lazily and cached.
 */
package jetbrains.exodus.textindex;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextIndexEntityMetaDataImpl implements TextIndexEntityMetaData {

    @NotNull
    private final String _entityType;
    /**
     * A TreeMap keeps names sorted, so getFieldNames returns them in ascending order, for example
     * "body" before "title".
     */
    private final Map<String, FieldTextExtractor> _extractors = new TreeMap<String, FieldTextExtractor>();
    private String[] _fieldNames = null;

    public TextIndexEntityMetaDataImpl(@NotNull final String entityType) {
        _entityType = entityType;
    }

    @NotNull
    public String getEntityType() {
        return _entityType;
    }

    public String[] getFieldNames() {
        if (_fieldNames == null) {
            // The array is reused until addTextExtractor registers a new name, so every caller in
            // between gets the same instance.
            _fieldNames = _extractors.keySet().toArray(new String[_extractors.size()]);
        }
        return _fieldNames;
    }

    @Nullable
    public FieldTextExtractor getFieldTextExtractor(@NotNull final String name) {
        return _extractors.get(name);
    }

    public void addTextExtractor(@NotNull final String name, @NotNull final FieldTextExtractor extractor) {
        // The first extractor registered for a name wins: a duplicate is ignored and the cached
        // names stay valid.
        if (!_extractors.containsKey(name)) {
            _fieldNames = null;
            _extractors.put(name, extractor);
        }
    }
}
