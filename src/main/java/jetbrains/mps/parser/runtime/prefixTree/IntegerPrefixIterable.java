/*
 * Matches typed text as a non-negative decimal int, accumulating digits across move calls of one
 * iterator. A non-digit character or a value past Integer.MAX_VALUE sets finished, after which
 * move returns false and both value queries return empty results. A subclass supplies results for
 * the parsed number by overriding getValue or getValues, and may filter through matches.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;

public abstract class IntegerPrefixIterable<T> implements PrefixIterable<T> {
  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new IntegerPrefixIterator();
  }

  /**
   * Default used by getValues; a subclass must override one of the two or value lookup throws.
   */
  public T getValue(int number) {
    throw new UnsupportedOperationException("getValue() or getValues() should be overriden");
  }

  public Iterable<T> getValues(int number) {
    return Sequence.singleton(getValue(number));
  }

  public Iterable<T> getDescendantValues(int number) {
    return Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
  }

  public boolean matches(IPredicate<T> predicate) {
    return true;
  }

  private class IntegerPrefixIterator implements PrefixIterator<T> {
    private int number = 0;
    /**
     * Once set it never clears, so a failed prefix stays failed for this iterator.
     */
    private boolean finished = false;

    public boolean move(CharIterable step) {
      if (finished) {
        return false;
      }
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        char c = i.next();
        if ('0' > c || c > '9') {
          finished = true;
          return false;
        }
        // Leading zeros are ignored. A number past Integer.MAX_VALUE ends matching like a non-digit.
        if (number > (Integer.MAX_VALUE - (c - '0')) / 10) {
          finished = true;
          return false;
        }
        // Example at the limit: with number 214748364, digit 7 passes (2147483640 / 10 =
        // 214748364, not greater) and gives Integer.MAX_VALUE, while digit 8 fails (2147483639 /
        // 10 = 214748363).
        number = number * 10 + (c - '0');
      }
      return true;
    }

    public Iterable<T> getValues(final IPredicate<T> predicate) {
      // If move has consumed no characters, number is still 0, so this asks for the values of 0.
      if (!(finished) && IntegerPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = IntegerPrefixIterable.this.getValues(number);
        return (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<T>() {
          public boolean accept(T it) {
            return predicate.matches(it);
          }
        }));
      }
      return Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
    }

    public Iterable<T> getDescendantValues(final IPredicate<T> predicate) {
      // Uses the same finished and matches gate as getValues, only asking the subclass for
      // descendant values instead.
      if (!(finished) && IntegerPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = IntegerPrefixIterable.this.getDescendantValues(number);
        return (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<T>() {
          public boolean accept(T it) {
            return predicate.matches(it);
          }
        }));
      }
      return Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
    }
  }
}
