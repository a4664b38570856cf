/*
 * A cursor that moves down a key step by step and reads the values found there.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

public interface PrefixIterator<T> {
  boolean move(CharIterable step);

  Iterable<T> getValues(IPredicate<T> predicate);

  Iterable<T> getDescendantValues(IPredicate<T> predicate);
}
