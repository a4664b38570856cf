// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.SortedMap;

public class SortedMapSequence<K, V> extends MapSequence<K, V> {
  protected SortedMapSequence(SortedMap<K, V> map) {
    super(map);
  }

  /**
   * A map sequence over the sorted map, so it iterates in key order.
   */
  public static <K, V> IMapSequence<K, V> fromMap(SortedMap<K, V> map) {
    return new SortedMapSequence<K, V>(map);
  }
}
