// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Base of the sequences and the entry points that wrap plain iterables and arrays.
 */
public abstract class Sequence<T> implements ISequence<T> {

  public Sequence() {
  }

  /**
   * Wraps the iterable, or returns it when it already is a sequence. Null reads as empty.
   */
  @SuppressWarnings("unchecked")
  public static <T> ISequence<T> fromIterable(Iterable<? extends T> iterable) {
    if (iterable instanceof ISequence) {
      return (ISequence<T>) iterable;
    }
    final Iterable<T> src = cast(iterable);
    return lazy(() -> src.iterator());
  }

  @SafeVarargs
  public static <T> ISequence<T> fromArray(T... array) {
    final List<T> src = (array == null ? Collections.<T>emptyList() : Arrays.asList(array));
    return lazy(() -> src.iterator());
  }

  public static <T> ISequence<T> singleton(T element) {
    final List<T> src = Collections.singletonList(element);
    return lazy(() -> src.iterator());
  }

  /**
   * The closure is asked for a fresh iterable each time the sequence is iterated.
   */
  public static <T> ISequence<T> fromClosure(final _FunctionTypes._return_P0_E0<? extends Iterable<T>> closure) {
    return lazy(() -> Sequence.<T>cast(closure.invoke()).iterator());
  }

  static <T> ISequence<T> lazy(final Iterable<T> source) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        return source.iterator();
      }
    };
  }

  /**
   * Whether the condition holds for the element; a null answer counts as false.
   */
  static <T> boolean test(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter, T element) {
    return Boolean.TRUE.equals(filter.invoke(element));
  }

  static <T> Predicate<T> test(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    return it -> test(filter, it);
  }

  @SuppressWarnings("unchecked")
  static <T> Iterable<T> cast(Iterable<? extends T> iterable) {
    return (iterable == null ? Collections.<T>emptyList() : (Iterable<T>) iterable);
  }

  static <T> Stream<T> stream(Iterable<T> iterable) {
    return StreamSupport.stream(cast(iterable).spliterator(), false);
  }

  static <T> List<T> toList(Iterable<? extends T> iterable) {
    final List<T> res = new ArrayList<T>();
    for (T it : Sequence.<T>cast(iterable)) {
      res.add(it);
    }
    return res;
  }

  /**
   * Orders by the selected keys; a null key comes before any other.
   */
  static <T> Comparator<T> comparator(final _FunctionTypes._return_P1_E0<? extends Comparable<?>, ? super T> selector, boolean ascending) {
    Comparator<T> c = (a, b) -> compareKeys(selector.invoke(a), selector.invoke(b));
    return (ascending ? c : c.reversed());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compareKeys(Comparable a, Comparable b) {
    if (a == b) {
      return 0;
    }
    if (a == null) {
      return -1;
    }
    if (b == null) {
      return 1;
    }
    return a.compareTo(b);
  }

  @Override
  public String toString() {
    return Sequence.toList(this).toString();
  }
}
