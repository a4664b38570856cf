// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map sequence over a given map: reads and writes go through to that map.
 */
public class MapSequence<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V> {
  private final Map<K, V> map;
  private List<K> pendingKeys = Collections.emptyList();

  protected MapSequence(Map<K, V> map) {
    this.map = map;
  }

  /**
   * Wraps the map, or returns it when it already is a map sequence. Null gives a new empty map.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    if (map instanceof IMapSequence) {
      return (IMapSequence<K, V>) map;
    }
    return new MapSequence<K, V>(map == null ? new HashMap<K, V>() : map);
  }

  /**
   * Holds the keys until withValues gives their values.
   */
  @SafeVarargs
  public static <K, V> IMapSequence<K, V> fromMapAndKeysArray(Map<K, V> map, K... keys) {
    MapSequence<K, V> res = new MapSequence<K, V>(map == null ? new HashMap<K, V>() : map);
    res.pendingKeys = (keys == null ? Collections.<K>emptyList() : Arrays.asList(keys));
    return res;
  }

  @SafeVarargs
  public final IMapSequence<K, V> withValues(V... values) {
    if (values == null || values.length != pendingKeys.size()) {
      throw new IllegalArgumentException("Expected " + pendingKeys.size() + " values");
    }
    for (int i = 0; i < values.length; i++) {
      map.put(pendingKeys.get(i), values[i]);
    }
    pendingKeys = Collections.emptyList();
    return this;
  }

  public V get(Object key) {
    return map.get(key);
  }

  public V put(K key, V value) {
    return map.put(key, value);
  }

  public V remove(Object key) {
    return map.remove(key);
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public void clear() {
    map.clear();
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  public java.util.Collection<V> values() {
    return map.values();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public V removeKey(Object key) {
    return map.remove(key);
  }

  public Iterator<IMapping<K, V>> iterator() {
    final Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
    return new Iterator<IMapping<K, V>>() {
      public boolean hasNext() {
        return entries.hasNext();
      }

      public IMapping<K, V> next() {
        return new Mapping<K, V>(entries.next());
      }

      public void remove() {
        entries.remove();
      }
    };
  }

  /**
   * A snapshot of the current mappings.
   */
  public ISetSequence<IMapping<K, V>> mappingsSet() {
    Set<IMapping<K, V>> res = new LinkedHashSet<IMapping<K, V>>();
    for (IMapping<K, V> it : this) {
      res.add(it);
    }
    return SetSequence.fromSet(res);
  }

  @Override
  public String toString() {
    return map.toString();
  }

  private static class Mapping<K, V> implements IMapping<K, V> {
    private final K key;
    private final V value;

    private Mapping(Map.Entry<K, V> entry) {
      this.key = entry.getKey();
      this.value = entry.getValue();
    }

    public K key() {
      return key;
    }

    public V value() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof IMapping)) {
        return false;
      }
      IMapping<?, ?> that = (IMapping<?, ?>) o;
      return java.util.Objects.equals(key, that.key()) && java.util.Objects.equals(value, that.value());
    }

    @Override
    public int hashCode() {
      return java.util.Objects.hashCode(key) ^ java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
      return key + "=" + value;
    }
  }
}
