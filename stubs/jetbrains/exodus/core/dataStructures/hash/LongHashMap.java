// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.hash;

/**
 * Map keyed by long, with primitive-key overloads.
 */
public class LongHashMap<V> extends java.util.HashMap<Long, V> {

    public LongHashMap() {
        super();
    }

    public LongHashMap(final int capacity) {
        super(capacity);
    }

    public V get(final long key) {
        return super.get(key);
    }

    public V put(final long key, final V value) {
        return super.put(key, value);
    }
}
