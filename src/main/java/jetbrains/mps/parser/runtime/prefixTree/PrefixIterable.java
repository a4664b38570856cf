package jetbrains.mps.parser.runtime.prefixTree;

/**
 * Values looked up by string keys, walked a step at a time with a PrefixIterator.
 */
public interface PrefixIterable<T> {
  /**
   * Number of stored nodes; 0 for collections that compute their values instead of storing them.
   */
  int getNodesCount();

  PrefixIterator<T> prefixIterator();
}
