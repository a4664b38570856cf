package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * Adds the feature that if a value is of type IValueSelector, it returns IValueSelector.select() instead
 */
public class PrefixTreeEx<T> extends PrefixTree<T> {
  @Override
  public PrefixIterator<T> prefixIterator() {
    return new TreeIteratorEx<T>(this);
  }

  /**
   * Pays attention to the values of type IValueSelector
   */
  public static class TreeIteratorEx<S> extends PrefixTree.TreeIterator<S> {

    protected TreeIteratorEx(PrefixTree<S> tree) {
      super(tree);
    }

    protected Iterable<S> preselectValues(Iterable<S> values) {
      return Sequence.<S>fromIterable(values).select(new ISelector<S, S>() {
        public S select(S it) {
          // A value implementing IValueSelector is replaced by what select() returns. Null results
          // are then dropped.
          return (it instanceof IValueSelector ? (S) ((IValueSelector) it).select() : it);
        }
      }).where(new IWhereFilter<S>() {
        public boolean accept(S it) {
          return it != null;
        }
      });
    }
  }
}
