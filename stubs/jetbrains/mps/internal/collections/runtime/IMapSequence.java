// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

/**
 * A map that is also a sequence of its key-value mappings; changes go to the wrapped map.
 */
public interface IMapSequence<K, V> extends Map<K, V>, ISequence<IMapping<K, V>> {
  boolean isEmpty();

  V removeKey(Object key);

  ISetSequence<IMapping<K, V>> mappingsSet();

  /**
   * Puts the values under the keys given before, pairing them by position.
   */
  IMapSequence<K, V> withValues(V... values);
}
