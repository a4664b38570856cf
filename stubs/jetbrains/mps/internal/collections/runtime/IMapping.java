// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

public interface IMapping<K, V> {
  K key();

  V value();
}
