// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A list that is also a sequence; changes go to the wrapped list.
 */
public interface IListSequence<T> extends List<T>, ISequence<T> {
  boolean isEmpty();

  boolean contains(Object o);

  T addElement(T element);

  IListSequence<T> addSequence(ISequence<? extends T> seq);

  T getElement(int index);

  T removeElement(T element);

  T removeElementAt(int index);

  T removeLastElement();

  IListSequence<T> removeWhere(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter);

  IListSequence<T> reversedList();
}
