// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.hash;

/**
 * Set of ints, with primitive overloads (a char argument widens to int rather than boxing to
 * Character).
 */
public class IntHashSet extends java.util.HashSet<Integer> {

    public IntHashSet(final int capacity) {
        super(capacity);
    }

    public boolean add(final int key) {
        return super.add(key);
    }

    public boolean contains(final int key) {
        return super.contains(key);
    }
}
