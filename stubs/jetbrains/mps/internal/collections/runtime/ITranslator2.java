// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A function from an element to any number of values, written as translate.
 */
public abstract class ITranslator2<T, U> implements _FunctionTypes._return_P1_E0<Iterable<U>, T> {
  public ITranslator2() {
  }

  public abstract Iterable<U> translate(T it);

  public Iterable<U> invoke(T it) {
    return translate(it);
  }
}
