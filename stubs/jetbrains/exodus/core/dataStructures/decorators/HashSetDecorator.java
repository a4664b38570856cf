// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.decorators;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Set that allocates its hash table only when the first element is added, so the many sets that
 * stay empty cost nothing.
 */
public class HashSetDecorator<E> extends AbstractSet<E> {

    private HashSet<E> decorated;

    public HashSetDecorator() {
    }

    @Override
    public boolean add(final E e) {
        if (decorated == null) {
            decorated = new HashSet<E>();
        }
        return decorated.add(e);
    }

    @Override
    public boolean contains(final Object o) {
        return decorated != null && decorated.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return decorated == null ? Collections.<E>emptySet().iterator() : decorated.iterator();
    }

    @Override
    public int size() {
        return decorated == null ? 0 : decorated.size();
    }
}
