// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

/**
 * Soft cache keyed by long.
 */
public class SoftLongObjectCache<V> extends SoftObjectCache<Long, V> {

    public SoftLongObjectCache(final int size) {
        super(size);
    }
}
