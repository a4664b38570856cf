/*
 * Keeps text index metadata per entity type behind the instance lock, together with a lazily
 * cached array of the registered type names. It also holds a replaceable function for stripping
 * wiki markup, which returns its input unchanged by default, and a version label that is the empty
 * string.
 */
package jetbrains.exodus.textindex;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextIndexMetaDataImpl implements TextIndexMetaData {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    private final Map<String, TextIndexEntityMetaData> _entityMetaDatas = new HashMap<String, TextIndexEntityMetaData>();
    private String[] _cachedEntityTypes = null;
    
    /**
     * The default function returns the source text untouched.
     */
    private RemoveWikiFunction rwf = new RemoveWikiFunction() {
		
		public String removeWiki(String source) {
			
			return source;
		}
	};

    @NotNull
    public synchronized String[] getIndexedEntityTypes() {
        // With no types registered, the shared empty array is returned and nothing is cached.
        if (_entityMetaDatas.size() == 0) return EMPTY_STRING_ARRAY;
        if (_cachedEntityTypes == null) {
            final Set<String> entityTypes = _entityMetaDatas.keySet();
            // The array follows the map's key iteration order and is reused until
            // addEntityMetaData clears it, so callers share one instance.
            _cachedEntityTypes = entityTypes.toArray(new String[entityTypes.size()]);
        }
        return _cachedEntityTypes;
    }

    @Nullable
    public synchronized TextIndexEntityMetaData getEntityMetaData(@NotNull String entityType) {
        return _entityMetaDatas.get(entityType);
    }

    public synchronized void addEntityMetaData(@NotNull String entityType, @NotNull TextIndexEntityMetaData metaData) {
        // Registering a type again replaces its earlier metadata, and the cache is cleared so the
        // next getIndexedEntityTypes call rebuilds it.
        _entityMetaDatas.put(entityType, metaData);
        _cachedEntityTypes = null;
    }
    
public RemoveWikiFunction getRemoveWikiFunction() {
        
        return rwf;
    }

    public void setRemoveWikiFunction(RemoveWikiFunction rwf) {
        
        this.rwf = rwf;
    }
    
    public String getVersionLabel() {
    	
    	return "";
    }
    
}
