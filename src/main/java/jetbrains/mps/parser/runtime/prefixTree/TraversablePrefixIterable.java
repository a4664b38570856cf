package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A prefix collection that can report every stored key with the values stored under it.
 */
public interface TraversablePrefixIterable<T> {
  void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f);
}
