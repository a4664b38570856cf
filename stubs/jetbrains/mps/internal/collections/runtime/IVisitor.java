// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * An action on elements, written as visit.
 */
public abstract class IVisitor<T> implements _FunctionTypes._void_P1_E0<T> {
  public IVisitor() {
  }

  public abstract void visit(T it);

  public void invoke(T it) {
    visit(it);
  }
}
