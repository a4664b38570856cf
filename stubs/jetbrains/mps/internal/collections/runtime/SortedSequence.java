// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Sorts a copy of its source each time it is iterated; the sort is stable.
 */
class SortedSequence<T> extends Sequence<T> implements ISortedSequence<T> {
  private final Iterable<T> source;
  private final Comparator<T> comparator;

  SortedSequence(Iterable<T> source, Comparator<T> comparator) {
    this.source = source;
    this.comparator = comparator;
  }

  public Iterator<T> iterator() {
    final List<T> all = Sequence.toList(source);
    all.sort(comparator);
    return all.iterator();
  }

  public ISortedSequence<T> alsoSort(_FunctionTypes._return_P1_E0<? extends Comparable<?>, ? super T> selector, boolean ascending) {
    return new SortedSequence<T>(source, comparator.thenComparing(Sequence.<T>comparator(selector, ascending)));
  }
}
