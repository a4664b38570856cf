// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A step of a fold from the last element: the next element and the result so far give the next result.
 */
public abstract class IRightCombinator<T, S> implements _FunctionTypes._return_P2_E0<S, T, S> {
  public IRightCombinator() {
  }

  public abstract S combine(T it, S s);

  public S invoke(T it, S s) {
    return combine(it, s);
  }
}
