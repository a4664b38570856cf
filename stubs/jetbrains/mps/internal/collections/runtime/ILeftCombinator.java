// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A step of a fold from the first element: the result so far and the next element give the next result.
 */
public abstract class ILeftCombinator<T, S> implements _FunctionTypes._return_P2_E0<S, S, T> {
  public ILeftCombinator() {
  }

  public abstract S combine(S s, T it);

  public S invoke(S s, T it) {
    return combine(s, it);
  }
}
