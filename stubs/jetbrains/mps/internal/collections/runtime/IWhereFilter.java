// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A condition on elements: a function to Boolean whose body is written as accept.
 */
public abstract class IWhereFilter<T> implements _FunctionTypes._return_P1_E0<Boolean, T> {
  public IWhereFilter() {
  }

  public abstract boolean accept(T it);

  public Boolean invoke(T it) {
    return accept(it);
  }
}
