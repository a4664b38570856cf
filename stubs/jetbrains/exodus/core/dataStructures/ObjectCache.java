// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded cache that drops the least recently used entry when full. Not synchronized: callers lock
 * the cache themselves.
 */
public class ObjectCache<K, V> {

    public static final int DEFAULT_SIZE = 8192;

    private final LinkedHashMap<K, V> map;

    public ObjectCache() {
        this(DEFAULT_SIZE);
    }

    public ObjectCache(final int size) {
        final int maxSize = Math.max(size, 1);
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * Looks the key up and marks it recently used.
     */
    public V tryKey(final K key) {
        return map.get(key);
    }

    /**
     * Looks the key up (marking it recently used too, as the map is in access order).
     */
    public V getObject(final K key) {
        return map.get(key);
    }

    public V cacheObject(final K key, final V value) {
        return map.put(key, value);
    }

    public V remove(final K key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }
}
