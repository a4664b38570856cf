// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

/**
 * Soft cache keyed by int.
 */
public class SoftIntObjectCache<V> extends SoftObjectCache<Integer, V> {

    public SoftIntObjectCache() {
        super();
    }

    public SoftIntObjectCache(final int size) {
        super(size);
    }
}
