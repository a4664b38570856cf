// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map keyed by strings (template parameters and the like).
 */
public class StringHashMap<V> extends HashMap<String, V> {

    public StringHashMap() {
        super();
    }

    public StringHashMap(final int capacity) {
        super(capacity);
    }

    public StringHashMap(final Map<String, ? extends V> map) {
        super(map);
    }
}
