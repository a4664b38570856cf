/*
 * Exposes a decimal-number key space as a prefix iterable. The iterator reads each step's
 * characters as digits and folds them into a long. Values for that number come from getValue or
 * getValues, which a subclass supplies. Once a non-digit or an overflow is seen, the iterator
 * latches into a finished state and yields nothing from then on.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;

public abstract class LongPrefixIterable<T> implements PrefixIterable<T> {
  public LongPrefixIterable() {
  }

  /**
   * No tree nodes back this iterable, so the count is zero.
   */
  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new LongPrefixIterable.LongPrefixIterator();
  }

  public T getValue(long number) {
    throw new UnsupportedOperationException("getValue() or getValues() should be overriden");
  }

  /**
   * By default this wraps the single getValue result, so a subclass must override one of the two,
   * since getValue throws otherwise.
   */
  public Iterable<T> getValues(long number) {
    return Sequence.<T>singleton(this.getValue(number));
  }

  /**
   * By default there are no descendant values for a number.
   */
  public Iterable<T> getDescendantValues(long number) {
    return Sequence.<T>fromIterable(Collections.<T>emptyList());
  }

  /**
   * Accepts any predicate by default; a subclass can return false so that lookups are skipped for
   * predicates it can never satisfy.
   */
  public boolean matches(IPredicate<T> predicate) {
    return true;
  }

  private class LongPrefixIterator implements PrefixIterator<T> {
    private long number = 0;
    private boolean finished = false;

    public LongPrefixIterator() {
    }

    public boolean move(CharIterable step) {
      if (this.finished) {
        return false;
      }
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        char c = i.next();
        if ('0' > c || c > '9') {
          this.finished = true;
          return false;
        }
        // Checked before multiplying so that number * 10 + digit cannot pass Long.MAX_VALUE. For
        // example, 922337203685477580 followed by '7' passes and gives exactly MAX_VALUE, while
        // '8' finishes the iterator.
        if (number > (Long.MAX_VALUE - (c - '0')) / 10) {
          this.finished = true;
          return false;
        }
        number = number * 10 + (c - '0');
      }
      // An empty step leaves number unchanged, so an empty key looks up 0.
      return true;
    }

    public Iterable<T> getValues(final IPredicate<T> predicate) {
      if (!this.finished && LongPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = LongPrefixIterable.this.getValues(this.number);
        return (predicate == null ?
          values :
          Sequence.<T>fromIterable(values).where(new IWhereFilter<T>() {
            public boolean accept(T it) {
              return predicate.matches(it);
            }
          })
        );
      } else {
        return Sequence.<T>fromIterable(Collections.<T>emptyList());
      }
    }

    public Iterable<T> getDescendantValues(final IPredicate<T> predicate) {
      if (!this.finished && LongPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = LongPrefixIterable.this.getDescendantValues(this.number);
        return (predicate == null ?
          values :
          Sequence.<T>fromIterable(values).where(new IWhereFilter<T>() {
            public boolean accept(T it) {
              return predicate.matches(it);
            }
          })
        );
      } else {
        return Sequence.<T>fromIterable(Collections.<T>emptyList());
      }
    }
  }
}
