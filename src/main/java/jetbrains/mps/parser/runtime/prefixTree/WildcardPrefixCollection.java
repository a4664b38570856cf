/*
 * Adds write access to a WildcardPrefixIterable. The superclass is built over the same collection
 * and handles reads, while addValue, removeValues and replaceValue pass straight to the wrapped
 * collection unchanged.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * A WildcardPrefixIterable over a writable collection; writes go straight to that collection.
 */
public class WildcardPrefixCollection<T> extends WildcardPrefixIterable<T> implements PrefixCollection<T, T> {
  /**
   * Kept here as well as in the superclass because the write methods need it typed as a
   * PrefixCollection.
   */
  private final PrefixCollection<T, T> collection;

  public WildcardPrefixCollection(PrefixCollection<T, T> collection) {
    super(collection);
    this.collection = collection;
  }

  public Node addValue(CharSequence key, T value) {
    return collection.addValue(key, value);
  }

  public Node addValue(CharIterable key, T value) {
    return collection.addValue(key, value);
  }

  /**
   * Returns whatever the wrapped collection returns, including null when the key is not stored.
   */
  public Iterable<T> removeValues(CharSequence key, IPredicate<T> predicate) {
    return collection.removeValues(key, predicate);
  }

  public Iterable<T> removeValues(CharIterable key, IPredicate<T> predicate) {
    return collection.removeValues(key, predicate);
  }

  public Node replaceValue(CharSequence oldKey, IPredicate<T> predicate, CharSequence newKey, T newValue) {
    return collection.replaceValue(oldKey, predicate, newKey, newValue);
  }
}
