// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.util;

import java.util.HashMap;

/**
 * Map keyed by strings (template parameters and the like).
 */
public class StringHashMap<V> extends HashMap<String, V> {

    public StringHashMap() {
        super();
    }
}
