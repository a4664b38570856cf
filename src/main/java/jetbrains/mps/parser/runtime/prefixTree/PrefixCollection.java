package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * A prefix iterable that can be written: values of type V are stored under keys, and lookups give
 * values of type T (the same type for a plain PrefixTree).
 */
public interface PrefixCollection<V, T> extends PrefixIterable<T> {
  Node addValue(CharSequence key, V value);

  Node addValue(CharIterable key, V value);

  /**
   * Removes the values under key that match the predicate (all of them for a null predicate) and
   * returns them; null when the key is not stored.
   */
  Iterable<V> removeValues(CharSequence key, IPredicate<V> predicate);

  Iterable<V> removeValues(CharIterable key, IPredicate<V> predicate);

  Node replaceValue(CharSequence oldKey, IPredicate<V> predicate, CharSequence newKey, V newValue);
}
