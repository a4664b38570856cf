// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface ISortedSequence<T> extends ISequence<T> {
  /**
   * Orders elements that are equal under the earlier keys by one more key.
   */
  ISortedSequence<T> alsoSort(_FunctionTypes._return_P1_E0<? extends Comparable<?>, ? super T> selector, boolean ascending);
}
