// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A function from elements to values, written as select.
 */
public abstract class ISelector<T, U> implements _FunctionTypes._return_P1_E0<U, T> {
  public ISelector() {
  }

  public abstract U select(T it);

  public U invoke(T it) {
    return select(it);
  }
}
