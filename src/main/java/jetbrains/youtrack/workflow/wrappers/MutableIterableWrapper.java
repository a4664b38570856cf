/*
 * Tracks pending additions and removals for one multi-valued field of an owning entity wrapper,
 * while the stored iterable stays untouched. add and remove unwrap values through the owner and
 * record them in toBeAdded or toBeRemoved. A change that reverses a pending opposite change only
 * cancels it. Reads through iterator and contains see the stored values merged with both pending
 * sets. applyChanges hands a ChangedIterable to owner.set; that view carries the pending sets, so
 * a receiver that recognises it through matchProperty can apply only the changes.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class MutableIterableWrapper extends ImmutableIterableWrapper {
  /**
   * Field name passed to owner.unwrap, owner.wrap and owner.set, and compared in matchProperty.
   */
  private String fieldName;

  // Calling applyChanges should have no effect until adding or removing elements.
  protected Set<Object> toBeAdded;
  /**
   * Both sets stay null until alaPutIfAbsent creates one on the first recorded change.
   */
  protected Set<Object> toBeRemoved;

  public MutableIterableWrapper(String fieldName, EntityWrapper owner, Iterable entityIterable) {
    super(owner, entityIterable);
    this.fieldName = fieldName;
  }

  @Override
  Iterable getIterable() {
    // A new view is built on each call because ChangedIterable decides in its constructor whether
    // to merge the pending sets.
    return new ChangedIterable();
  }

  boolean hasModifications() {
    return SetSequence.fromSet(toBeAdded).isNotEmpty() || SetSequence.fromSet(toBeRemoved).isNotEmpty();
  }

  public void add(Object o) {
    doAdd(owner.unwrap(fieldName, o));
  }

  public void remove(Object o) {
    doRemove(owner.unwrap(fieldName, o));
  }

  public void clear() {
    Iterable<Object> iterable = (Iterable<Object>) getIterable();
    // The elements are copied to a list first because each doRemove changes the sets the view is
    // built from. For example, stored {A} with a pending add {B}: A goes into toBeRemoved, and B
    // only cancels its pending add, so the view ends up empty.
    for (Object element : Sequence.fromIterable(iterable).toListSequence()) {
      doRemove(element);
    }
  }

  @Override
  public boolean contains(Object value) {
    value = owner.unwrap(fieldName, value);
    // A pending add wins and a pending removal comes next; only then is the stored iterable
    // searched.
    if (SetSequence.fromSet(toBeAdded).contains(value)) {
      return true;
    }
    if (SetSequence.fromSet(toBeRemoved).contains(value)) {
      return false;
    }
    Iterable<Object> values = (Iterable<Object>) entityIterable;
    return Sequence.fromIterable(values).contains(value);
  }

  @Override
  public Iterator iterator() {
    final Iterator<Entity> entityIterator = getIterable().iterator();

    return new Iterator() {
      private Entity current;

      public boolean hasNext() {
        return entityIterator.hasNext();
      }

      public Object next() {
        current = entityIterator.next();
        return owner.wrap(fieldName, current);
      }

      // Records a removal of the last element returned and leaves the underlying iterator alone;
      // before any next() current is null and doRemove ignores it.
      public void remove() {
        doRemove(current);
      }
    };
  }

  private void doAdd(Object e) {
    // Null values are ignored, so neither set ever holds null.
    if (e != null) {
      toBeAdded = alaPutIfAbsent(toBeAdded, toBeRemoved, e);
    }
  }

  private void doRemove(Object e) {
    if (e != null) {
      toBeRemoved = alaPutIfAbsent(toBeRemoved, toBeAdded, e);
    }
  }

  // Adds e to target unless it only cancels a pending opposite change recorded in contender.
  private Set<Object> alaPutIfAbsent(Set<Object> target, Set<Object> contender, Object e) {
    // For example, with toBeAdded = {X}, remove(X) takes X out of toBeAdded and leaves toBeRemoved
    // unchanged; removing X again then records it in toBeRemoved.
    if (SetSequence.fromSet(contender).isEmpty() || SetSequence.fromSet(contender).removeElement(e) == null) {
      if (target == null) {
        target = SetSequence.fromSet(new HashSet<Object>());
      }
      SetSequence.fromSet(target).addElement(e);
    }
    return target;
  }

  /**
   * owner.set is called only when something is pending; the pending sets are not cleared here.
   */
  public void applyChanges() {
    if (hasModifications()) {
      owner.set(fieldName, getIterable());
    }
  }

  /**
   * Snapshot of the field's effective values that also exposes the raw pending sets; getAdded and
   * getRemoved may return null when nothing was recorded.
   */
  public class ChangedIterable implements Iterable<Object> {
    private Iterable<Object> wrappedSeq;

    public ChangedIterable() {
      wrappedSeq = (Iterable<Object>) entityIterable;

      if (hasModifications()) {
        wrappedSeq = Sequence.fromIterable(wrappedSeq).union(SetSequence.fromSet(toBeAdded)).subtract(SetSequence.fromSet(toBeRemoved));
      }
    }

    @Override
    public Iterator<Object> iterator() {
      return Sequence.fromIterable(wrappedSeq).iterator();
    }

    /**
     * Lets a consumer check that this view belongs to the given entity and field before it trusts
     * getAdded and getRemoved.
     */
    public boolean matchProperty(Entity entity, String fieldName) {
      return EntityOperations.equals(entity, owner.getEntity()) && nullSafeEquals(MutableIterableWrapper.this.fieldName, fieldName);
    }

    public Iterable<Object> getAdded() {
      return toBeAdded;
    }

    public Iterable<Object> getRemoved() {
      return toBeRemoved;
    }
  }

  private static boolean nullSafeEquals(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
