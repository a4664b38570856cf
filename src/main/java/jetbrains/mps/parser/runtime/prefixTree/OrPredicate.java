package jetbrains.mps.parser.runtime.prefixTree;

/**
 * Matches when either predicate matches; the second is not asked when the first accepts.
 */
public class OrPredicate<T> implements IPredicate<T> {
  private final IPredicate<? super T> first;
  private final IPredicate<? super T> second;

  public OrPredicate(IPredicate<? super T> first, IPredicate<? super T> second) {
    this.first = first;
    this.second = second;
  }

  public boolean matches(T value) {
    return first.matches(value) || second.matches(value);
  }
}
