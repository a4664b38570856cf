// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A re-iterable sequence. Operations that return sequences are lazy: they read their source again
 * each time they are iterated. Terminal operations (count, first, toListSequence...) compute at once.
 */
public interface ISequence<T> extends Iterable<T> {

  default ISequence<T> where(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> Sequence.stream(src).filter(Sequence.test(filter)).iterator());
  }

  default <U> ISequence<U> select(final _FunctionTypes._return_P1_E0<? extends U, ? super T> selector) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> Sequence.stream(src).<U>map(selector::invoke).iterator());
  }

  default <U> ISequence<U> translate(final _FunctionTypes._return_P1_E0<? extends Iterable<? extends U>, ? super T> translator) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> Sequence.stream(src).<U>flatMap(it -> Sequence.<U>stream(Sequence.cast(translator.invoke(it)))).iterator());
  }

  default <U> ISequence<U> ofType(final Class<U> type) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> Sequence.stream(src).filter(type::isInstance).map(type::cast).iterator());
  }

  default void visitAll(_FunctionTypes._void_P1_E0<? super T> visitor) {
    for (T it : this) {
      visitor.invoke(it);
    }
  }

  default ISortedSequence<T> sort(_FunctionTypes._return_P1_E0<? extends Comparable<?>, ? super T> selector, boolean ascending) {
    return new SortedSequence<T>(this, Sequence.comparator(selector, ascending));
  }

  default ISortedSequence<T> sort(Comparator<? super T> comparator, boolean ascending) {
    Comparator<T> c = comparator::compare;
    return new SortedSequence<T>(this, ascending ? c : c.reversed());
  }

  default ISequence<T> distinct() {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> Sequence.stream(src).distinct().iterator());
  }

  default ISequence<T> concat(final ISequence<? extends T> that) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> java.util.stream.Stream.concat(Sequence.stream(src), Sequence.<T>stream(Sequence.cast(that))).iterator());
  }

  /**
   * The elements of this sequence, then those of that sequence not found in this one.
   */
  default ISequence<T> union(final ISequence<? extends T> that) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> {
      final List<T> res = Sequence.toList(src);
      final Set<T> seen = new HashSet<T>(res);
      for (T it : Sequence.<T>cast(that)) {
        if (seen.add(it)) {
          res.add(it);
        }
      }
      return res.iterator();
    });
  }

  /**
   * The elements of this sequence that that sequence holds too, each once.
   */
  default ISequence<T> intersect(final ISequence<? extends T> that) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> {
      final Set<Object> other = new HashSet<Object>(Sequence.toList(that));
      return Sequence.stream(src).filter(other::contains).distinct().iterator();
    });
  }

  /**
   * The elements of this sequence that that sequence does not hold.
   */
  default ISequence<T> subtract(final ISequence<? extends T> that) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> {
      final Set<Object> other = new HashSet<Object>(Sequence.toList(that));
      return Sequence.stream(src).filter(it -> !(other.contains(it))).iterator();
    });
  }

  /**
   * The elements found in exactly one of the two sequences, each once.
   */
  default ISequence<T> disjunction(final ISequence<? extends T> that) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> {
      final Set<T> a = new LinkedHashSet<T>(Sequence.toList(src));
      final Set<T> b = new LinkedHashSet<T>(Sequence.<T>toList(Sequence.cast(that)));
      final List<T> res = new ArrayList<T>();
      for (T it : a) {
        if (!(b.contains(it))) {
          res.add(it);
        }
      }
      for (T it : b) {
        if (!(a.contains(it))) {
          res.add(it);
        }
      }
      return res.iterator();
    });
  }

  default ISequence<T> skip(final int n) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> Sequence.stream(src).skip(Math.max(0, n)).iterator());
  }

  default ISequence<T> take(final int n) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> Sequence.stream(src).limit(Math.max(0, n)).iterator());
  }

  /**
   * The elements with an index from 'from' (inclusive) to 'to' (exclusive).
   */
  default ISequence<T> page(int from, int to) {
    int start = Math.max(0, from);
    return skip(start).take(to - start);
  }

  /**
   * All but the last n elements.
   */
  default ISequence<T> cut(final int n) {
    final ISequence<T> src = this;
    return Sequence.lazy(() -> {
      final List<T> all = Sequence.toList(src);
      return all.subList(0, Math.max(0, all.size() - Math.max(0, n))).iterator();
    });
  }

  default T first() {
    Iterator<T> it = iterator();
    return (it.hasNext() ? it.next() : null);
  }

  default T last() {
    T res = null;
    for (T it : this) {
      res = it;
    }
    return res;
  }

  default T findFirst(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    for (T it : this) {
      if (Sequence.test(filter, it)) {
        return it;
      }
    }
    return null;
  }

  default boolean any(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    for (T it : this) {
      if (Sequence.test(filter, it)) {
        return true;
      }
    }
    return false;
  }

  default boolean all(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    for (T it : this) {
      if (!(Sequence.test(filter, it))) {
        return false;
      }
    }
    return true;
  }

  default boolean isEmpty() {
    return !(iterator().hasNext());
  }

  default boolean isNotEmpty() {
    return !(isEmpty());
  }

  default int count() {
    int n = 0;
    for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
      n++;
    }
    return n;
  }

  default boolean contains(Object o) {
    for (T it : this) {
      if (Objects.equals(it, o)) {
        return true;
      }
    }
    return false;
  }

  default boolean containsSequence(ISequence<? extends T> that) {
    final Set<T> mine = new HashSet<T>(Sequence.toList(this));
    for (T it : Sequence.<T>cast(that)) {
      if (!(mine.contains(it))) {
        return false;
      }
    }
    return true;
  }

  default <S> S foldLeft(S seed, _FunctionTypes._return_P2_E0<? extends S, ? super S, ? super T> combinator) {
    S s = seed;
    for (T it : this) {
      s = combinator.invoke(s, it);
    }
    return s;
  }

  default <S> S foldRight(S seed, _FunctionTypes._return_P2_E0<? extends S, ? super T, ? super S> combinator) {
    final List<T> all = Sequence.toList(this);
    Collections.reverse(all);
    S s = seed;
    for (T it : all) {
      s = combinator.invoke(it, s);
    }
    return s;
  }

  default IListSequence<T> toListSequence() {
    return ListSequence.fromList(Sequence.toList(this));
  }

  @SuppressWarnings("unchecked")
  default T[] toGenericArray(Class<T> type) {
    final List<T> all = Sequence.toList(this);
    return all.toArray((T[]) Array.newInstance(type, all.size()));
  }
}
