// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.hash;

/**
 * Set of longs, with primitive overloads.
 */
public class LongHashSet extends java.util.HashSet<Long> {

    public LongHashSet() {
        super();
    }

    public boolean add(final long key) {
        return super.add(key);
    }

    public boolean remove(final long key) {
        return super.remove(key);
    }

    public boolean contains(final long key) {
        return super.contains(key);
    }
}
