/*
 * Presents an iterable of entities to workflow code as a read-only sequence. Elements are returned
 * wrapped by the owning EntityWrapper, so they share its event context. Each call iterates the
 * underlying iterable again from the start; nothing is cached. The iterator wraps each element as
 * it is reached and rejects remove.
 */
package jetbrains.youtrack.workflow.wrappers;

import java.util.Iterator;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ImmutableIterableWrapper implements WorkflowSequence {
    protected Iterable entityIterable;
    protected EntityWrapper owner;

    /*package*/ImmutableIterableWrapper(EntityWrapper owner, Iterable iterable) {
        this.owner = owner;
        this.entityIterable = iterable;
    }

    /*package*/Iterable getIterable() {
        return entityIterable;
    }

    public Object first() {
        return get(0);
    }

    public Object last() {
        // The last element is found through the query layer and wrapped the same way as the other
        // elements.
        Entity last = QueryOperations.getLast(getIterable());
        return owner.wrap(null, last);
    }

    public boolean isEmpty() {
        return !isNotEmpty();
    }

    public boolean isNotEmpty() {
        return iterator().hasNext();
    }

    /**
     * The loop takes index + 1 elements and returns null if the iterable runs out first. For
     * example, get(2) on a two-element sequence returns null. A negative index skips the loop,
     * leaves entity null and so also yields null.
     */
    public Object get(int index) {
        Iterator<Entity> iterator = getIterable().iterator();
        Entity entity = null;
        for (int i = 0; i <= index; i++) {
            if (!iterator.hasNext()) {
                return null;
            }
            entity = iterator.next();
        }
        return owner.wrap(null, entity);
    }

    public boolean contains(Object o) {
        // The argument is unwrapped first, so an EntityWrapper or enum reference is compared as
        // the raw entity that the iterable holds.
        o = owner.unwrap(null, o);
        Iterable<Object> values = getIterable();
        return Sequence.fromIterable(values).contains(o);
    }

    public Iterator iterator() {
        Iterator<Entity> entityIterator = getIterable().iterator();
        return new Iterator() {
            private Entity current;
            
            public boolean hasNext() {
                return entityIterator.hasNext();
            }

            public Object next() {
                current = entityIterator.next();
                return owner.wrap(null, current);
            }
            
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }


}
