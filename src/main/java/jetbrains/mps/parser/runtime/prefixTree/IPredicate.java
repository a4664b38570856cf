package jetbrains.mps.parser.runtime.prefixTree;

/**
 * Filters the values found in a prefix collection.
 */
public interface IPredicate<T> {
  boolean matches(T value);
}
