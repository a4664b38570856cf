// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.hash;

public class LinkedHashSet<E> extends java.util.LinkedHashSet<E> {

    public LinkedHashSet() {
        super();
    }
}
