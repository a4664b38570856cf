/*
 * Merges two sorted sequences lazily. Each iterator holds one look-ahead element per source and,
 * at every step, emits the smaller of the two by the comparator. Only the look-ahead values are
 * stored, never the sequences. The result is sorted only if both inputs are sorted by the same
 * comparator.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Merges two sequences sorted by the comparator into one sorted sequence; on equal elements the
 * first sequence's comes first.
 */
public class MergeIterable<T> implements Iterable<T> {
  private final Iterable<? extends T> first;
  private final Iterable<? extends T> second;
  private final Comparator<? super T> comparator;

  /**
   * The sources are stored as given and iterated only when iterator is called, so every call
   * starts a new merge from both beginnings.
   */
  public MergeIterable(Iterable<? extends T> first, Iterable<? extends T> second, Comparator<? super T> comparator) {
    this.first = first;
    this.second = second;
    this.comparator = comparator;
  }

  public Iterator<T> iterator() {
    final Iterator<? extends T> i1 = first.iterator();
    final Iterator<? extends T> i2 = second.iterator();
    return new Iterator<T>() {
      // hasAdvanced carries the result of the last advance. Field initializers run in order, so
      // each has flag copies it right after its own advance.
      private boolean hasAdvanced;
      private T next1 = advance(i1);
      private boolean has1 = hasAdvanced;
      private T next2 = advance(i2);
      private boolean has2 = hasAdvanced;

      // Returns null when the source is empty. The has flags, not null checks, mark exhaustion, so
      // a source may also yield null elements if the comparator accepts them.
      private T advance(Iterator<? extends T> i) {
        hasAdvanced = i.hasNext();
        return (hasAdvanced ? i.next() : null);
      }

      public boolean hasNext() {
        return has1 || has2;
      }

      public T next() {
        if (!(hasNext())) {
          throw new NoSuchElementException();
        }
        T result;
        // Takes from the first source when the second is exhausted, or on a comparison of zero or
        // less. For example, first [1, 3] and second [2, 3] give 1, 2, then 3 from first, then 3
        // from second.
        if (has1 && (!(has2) || comparator.compare(next1, next2) <= 0)) {
          result = next1;
          next1 = advance(i1);
          has1 = hasAdvanced;
        } else {
          result = next2;
          next2 = advance(i2);
          has2 = hasAdvanced;
        }
        return result;
      }

      // Removal is not supported, because an element cannot be traced back to its source after the
      // look-ahead.
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
