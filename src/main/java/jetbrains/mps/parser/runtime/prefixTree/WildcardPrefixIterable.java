/*
 * Wraps another prefix iterable so that a step ending in '*' means "this prefix or anything
 * longer". The star is stripped, the rest is passed on, and getValues then returns descendant
 * values instead of exact matches.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.SingletonCharIterable;

import org.apache.commons.lang.StringUtils;

public class WildcardPrefixIterable<T> implements PrefixIterable<T>, TraversablePrefixIterable<T> {

  public static final char WILD_CARD = '*';
  public static final CharIterable WILD_CARD_ITERABLE = new SingletonCharIterable(WILD_CARD);

  private PrefixIterable<T> iterable;

  public WildcardPrefixIterable(PrefixIterable<T> iterable) {
    this.iterable = iterable;
  }

  public int getNodesCount() {
    return iterable.getNodesCount();
  }

  public PrefixIterator<T> prefixIterator() {
    return new WildcardIterator();
  }

  public void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f) {
    // Does nothing when the wrapped iterable cannot be traversed.
    if (iterable instanceof TraversablePrefixIterable) {
      TraversablePrefixIterable<T> traversablePrefixIterable = (TraversablePrefixIterable<T>) iterable;
      traversablePrefixIterable.traverse(f);
    }
  }

  public class WildcardIterator implements PrefixIterator<T> {
    private PrefixIterator<T> iterator;
    private boolean wildcarded = false;

    private WildcardIterator() {
      this.iterator = iterable.prefixIterator();
    }

    public boolean move(CharIterable step) {
      // After a wildcard step, each later step first moves the wrapped iterator over a literal
      // '*', so the star becomes part of the key; wildcarded is never cleared.
      if (wildcarded) {
        iterator.move(WILD_CARD_ITERABLE);
      }
      CharIterator i = step.reverseIterator();
      // Only the step's last character is inspected. For example, "ab*" moves by "ab", while "a*b"
      // is passed on unchanged.
      if (i.hasNext() && i.next() == WILD_CARD) {
        wildcarded = true;
        String s = step.toString();
        step = new CharSequenceIterable(StringUtils.substring(s, 0, s.length() - 1));
      }
      return iterator.move(step);
    }

    public Iterable<T> getValues(IPredicate<T> predicate) {
      return (wildcarded ? iterator.getDescendantValues(predicate) : iterator.getValues(predicate));
    }

    public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
      return iterator.getDescendantValues(predicate);
    }
  }
}
