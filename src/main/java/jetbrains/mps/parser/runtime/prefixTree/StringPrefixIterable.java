package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;

/**
 * Accepts any text: the chars moved over are collected, and getValue makes the value for the
 * whole text. Nothing is stored.
 */
public abstract class StringPrefixIterable<T> implements PrefixIterable<T> {
  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new StringPrefixIterator();
  }

  /**
   * Makes the value for the text, or null when there is none (or the predicate refuses it).
   */
  protected abstract T getValue(IPredicate<T> predicate, String string);

  private class StringPrefixIterator implements PrefixIterator<T> {
    private final StringBuilder text = new StringBuilder();

    public boolean move(CharIterable step) {
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        text.append(i.next());
      }
      return true;
    }

    public Iterable<T> getValues(IPredicate<T> predicate) {
      T value = getValue(predicate, text.toString());
      return (value == null ? Collections.<T>emptyList() : Collections.singletonList(value));
    }

    /**
     * Any longer text is a descendant too, so the only value to offer is the one for the text
     * itself.
     */
    public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
      return getValues(predicate);
    }
  }
}
