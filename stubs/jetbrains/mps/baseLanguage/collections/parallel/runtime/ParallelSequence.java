// Stand-in for the parallel collections runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.collections.parallel.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.ISequence;

/**
 * A sequence whose filtering runs in blocks of blockSize elements on the common fork-join pool.
 * The result keeps the source order. Each iteration filters the source again.
 */
public class ParallelSequence<T> extends Sequence<T> {
  private final Iterable<T> source;
  private int blockSize = 50;

  ParallelSequence(Iterable<T> source) {
    this.source = source;
  }

  public ParallelSequence<T> setBlockSize(int blockSize) {
    this.blockSize = Math.max(1, blockSize);
    return this;
  }

  public Iterator<T> iterator() {
    return Sequence.fromIterable(source).iterator();
  }

  @Override
  public ISequence<T> where(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    return Sequence.fromClosure(() -> filterInBlocks(filter));
  }

  private List<T> filterInBlocks(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    final List<ForkJoinTask<List<T>>> tasks = new ArrayList<ForkJoinTask<List<T>>>();
    List<T> block = new ArrayList<T>(blockSize);
    for (T it : Sequence.fromIterable(source)) {
      block.add(it);
      if (block.size() == blockSize) {
        tasks.add(submit(block, filter));
        block = new ArrayList<T>(blockSize);
      }
    }
    if (!(block.isEmpty())) {
      tasks.add(submit(block, filter));
    }
    final List<T> res = new ArrayList<T>();
    for (ForkJoinTask<List<T>> task : tasks) {
      res.addAll(task.join());
    }
    return res;
  }

  private ForkJoinTask<List<T>> submit(final List<T> block, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    return ForkJoinPool.commonPool().submit(() -> {
      List<T> kept = new ArrayList<T>();
      for (T it : block) {
        if (Boolean.TRUE.equals(filter.invoke(it))) {
          kept.add(it);
        }
      }
      return kept;
    });
  }
}
