// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * Set of at most one element: made with its element, it can lose it and take a new one.
 */
public class NanoSet<E> extends AbstractSet<E> {

    private E element;
    private boolean present;

    public NanoSet(final E element) {
        this.element = element;
        present = true;
    }

    @Override
    public boolean add(final E e) {
        if (present) {
            if (element == null ? e == null : element.equals(e)) {
                return false;
            }
            throw new UnsupportedOperationException("NanoSet holds one element only");
        }
        element = e;
        present = true;
        return true;
    }

    @Override
    public boolean contains(final Object o) {
        return present && (element == null ? o == null : element.equals(o));
    }

    @Override
    public boolean remove(final Object o) {
        if (!contains(o)) {
            return false;
        }
        element = null;
        present = false;
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        if (!present) {
            return Collections.<E>emptySet().iterator();
        }
        return new Iterator<E>() {
            private boolean done;

            public boolean hasNext() {
                return !done && present;
            }

            public E next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                done = true;
                return element;
            }

            public void remove() {
                NanoSet.this.remove(element);
            }
        };
    }

    @Override
    public int size() {
        return present ? 1 : 0;
    }
}
