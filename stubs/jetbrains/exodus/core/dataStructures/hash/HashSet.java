// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.hash;

public class HashSet<E> extends java.util.HashSet<E> {

    public HashSet() {
        super();
    }

    public HashSet(final int capacity) {
        super(capacity);
    }

    public HashSet(final java.util.Collection<? extends E> elements) {
        super(elements);
    }
}
