// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * Read-only set of one element, without a hash table.
 */
public class NanoSet<E> extends AbstractSet<E> {

    private final E element;

    public NanoSet(final E element) {
        this.element = element;
    }

    @Override
    public boolean contains(final Object o) {
        return element == null ? o == null : element.equals(o);
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.singleton(element).iterator();
    }

    @Override
    public int size() {
        return 1;
    }
}
