// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A list sequence over a given list: reads and writes go through to that list.
 */
public class ListSequence<T> extends AbstractList<T> implements IListSequence<T> {
  private final List<T> list;

  protected ListSequence(List<T> list) {
    this.list = list;
  }

  /**
   * Wraps the list, or returns it when it already is a list sequence. Null gives a new empty list.
   */
  public static <T> IListSequence<T> fromList(List<T> list) {
    if (list instanceof IListSequence) {
      return (IListSequence<T>) list;
    }
    return new ListSequence<T>(list == null ? new ArrayList<T>() : list);
  }

  public static <T> IListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    IListSequence<T> res = fromList(list);
    for (T it : Sequence.<T>cast(values)) {
      res.add(it);
    }
    return res;
  }

  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(List<T> list, T... values) {
    IListSequence<T> res = fromList(list);
    if (values != null) {
      Collections.addAll(res, values);
    }
    return res;
  }

  public T get(int index) {
    return list.get(index);
  }

  public T set(int index, T element) {
    return list.set(index, element);
  }

  public void add(int index, T element) {
    list.add(index, element);
  }

  public T remove(int index) {
    return list.remove(index);
  }

  public int size() {
    return list.size();
  }

  public void clear() {
    list.clear();
  }

  public boolean contains(Object o) {
    return list.contains(o);
  }

  public int indexOf(Object o) {
    return list.indexOf(o);
  }

  public Iterator<T> iterator() {
    return list.iterator();
  }

  public ListIterator<T> listIterator(int index) {
    return list.listIterator(index);
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public T addElement(T element) {
    list.add(element);
    return element;
  }

  public IListSequence<T> addSequence(ISequence<? extends T> seq) {
    for (T it : Sequence.<T>cast(seq)) {
      list.add(it);
    }
    return this;
  }

  public T getElement(int index) {
    return list.get(index);
  }

  public T removeElement(T element) {
    list.remove(element);
    return element;
  }

  public T removeElementAt(int index) {
    return list.remove(index);
  }

  public T removeLastElement() {
    return (list.isEmpty() ? null : list.remove(list.size() - 1));
  }

  public IListSequence<T> removeWhere(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    list.removeIf(Sequence.test(filter));
    return this;
  }

  /**
   * A reversed copy; the wrapped list is left as it is.
   */
  public IListSequence<T> reversedList() {
    List<T> copy = new ArrayList<T>(list);
    Collections.reverse(copy);
    return new ListSequence<T>(copy);
  }

  @Override
  public String toString() {
    return list.toString();
  }
}
