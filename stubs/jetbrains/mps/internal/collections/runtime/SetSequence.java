// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set sequence over a given set: reads and writes go through to that set.
 */
public class SetSequence<T> extends AbstractSet<T> implements ISetSequence<T> {
  private final Set<T> set;

  protected SetSequence(Set<T> set) {
    this.set = set;
  }

  /**
   * Wraps the set, or returns it when it already is a set sequence. Null gives a new empty set.
   */
  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    return new SetSequence<T>(set == null ? new HashSet<T>() : set);
  }

  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    ISetSequence<T> res = fromSet(set);
    for (T it : Sequence.<T>cast(values)) {
      res.add(it);
    }
    return res;
  }

  @SafeVarargs
  public static <T> ISetSequence<T> fromSetAndArray(Set<T> set, T... values) {
    ISetSequence<T> res = fromSet(set);
    if (values != null) {
      Collections.addAll(res, values);
    }
    return res;
  }

  public Iterator<T> iterator() {
    return set.iterator();
  }

  public int size() {
    return set.size();
  }

  public boolean add(T element) {
    return set.add(element);
  }

  public boolean remove(Object o) {
    return set.remove(o);
  }

  public boolean contains(Object o) {
    return set.contains(o);
  }

  public boolean isEmpty() {
    return set.isEmpty();
  }

  public void clear() {
    set.clear();
  }

  public T addElement(T element) {
    set.add(element);
    return element;
  }

  public T removeElement(T element) {
    set.remove(element);
    return element;
  }

  public ISetSequence<T> addSequence(ISequence<? extends T> seq) {
    for (T it : Sequence.<T>cast(seq)) {
      set.add(it);
    }
    return this;
  }

  public ISetSequence<T> removeSequence(ISequence<? extends T> seq) {
    for (T it : Sequence.<T>cast(seq)) {
      set.remove(it);
    }
    return this;
  }

  @Override
  public String toString() {
    return set.toString();
  }
}
