// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Gives the iterable behind a sequence, asked afresh each time the sequence is iterated.
 */
public abstract class ISequenceClosure<T> implements _FunctionTypes._return_P0_E0<Iterable<T>> {
  public ISequenceClosure() {
  }

  public abstract Iterable<T> iterable();

  public Iterable<T> invoke() {
    return iterable();
  }
}
