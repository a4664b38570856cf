// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.LinkedList;

public class LinkedListSequence<T> extends ListSequence<T> {
  protected LinkedListSequence(LinkedList<T> list) {
    super(list);
  }

  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(LinkedList<T> list, T... values) {
    return ListSequence.fromListAndArray(new LinkedListSequence<T>(list == null ? new LinkedList<T>() : list), values);
  }
}
