// Stand-in for the parallel collections runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.collections.parallel.runtime;

public class ParallelSequenceFactory {
  private ParallelSequenceFactory() {
  }

  public static <T> ParallelSequence<T> newParallelSequence(Iterable<T> source) {
    return new ParallelSequence<T>(source);
  }
}
