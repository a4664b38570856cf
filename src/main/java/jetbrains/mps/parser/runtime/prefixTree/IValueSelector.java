package jetbrains.mps.parser.runtime.prefixTree;

/**
 * A value stored in a PrefixTreeEx that stands for another value, computed when it is read. A null
 * result drops the value.
 */
public interface IValueSelector<T> {
  T select();
}
