// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

/**
 * A set that is also a sequence; changes go to the wrapped set.
 */
public interface ISetSequence<T> extends Set<T>, ISequence<T> {
  boolean isEmpty();

  boolean contains(Object o);

  T addElement(T element);

  T removeElement(T element);

  ISetSequence<T> addSequence(ISequence<? extends T> seq);

  ISetSequence<T> removeSequence(ISequence<? extends T> seq);
}
