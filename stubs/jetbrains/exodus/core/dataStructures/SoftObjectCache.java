// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded least-recently-used cache whose values are softly referenced, so the garbage collector
 * may drop them under memory pressure. Not synchronized.
 */
public class SoftObjectCache<K, V> {

    public static final int DEFAULT_SIZE = 4096;

    /**
     * This stub keeps one soft reference per value in a single map and takes no locks. The store's
     * library class instead holds softly referenced chunks of entries and locks each chunk itself,
     * so callers can share it across threads.
     */
    private final LinkedHashMap<K, SoftReference<V>> map;
    private long attempts;
    private long hits;

    public SoftObjectCache() {
        this(DEFAULT_SIZE);
    }

    public SoftObjectCache(final int size) {
        final int maxSize = Math.max(size, 1);
        map = new LinkedHashMap<K, SoftReference<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    public V tryKey(final K key) {
        ++attempts;
        final V result = getObject(key);
        if (result != null) {
            ++hits;
        }
        return result;
    }

    public V getObject(final K key) {
        final SoftReference<V> ref = map.get(key);
        if (ref == null) {
            return null;
        }
        final V result = ref.get();
        if (result == null) {
            map.remove(key);
        }
        return result;
    }

    public void cacheObject(final K key, final V value) {
        map.put(key, new SoftReference<V>(value));
    }

    public void remove(final K key) {
        map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    public float hitRate() {
        return attempts == 0 ? 0f : (float) hits / attempts;
    }
}
