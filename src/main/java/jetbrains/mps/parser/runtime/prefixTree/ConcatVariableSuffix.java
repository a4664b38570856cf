package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.lexer.SingletonCharIterable;

/**
 * Keys made of a fixed prefix followed by a variable suffix, such as "abc-" followed by a number.
 * Each prefix is stored in a prefix tree together with a PrefixIterable that reads the suffix.
 * While walking, every stored prefix that has been passed starts a suffix cursor, and the values
 * come from the suffix cursors that are still alive.
 */
public class ConcatVariableSuffix<T> implements PrefixCollection<PrefixIterable<T>, T> {
  private final PrefixTree<PrefixIterable<T>> prefixes = new PrefixTree<PrefixIterable<T>>();

  public ConcatVariableSuffix() {
  }

  public int getNodesCount() {
    return prefixes.getNodesCount();
  }

  public Node addValue(CharSequence key, PrefixIterable<T> suffix) {
    return prefixes.addValue(key, suffix);
  }

  public Node addValue(CharIterable key, PrefixIterable<T> suffix) {
    return prefixes.addValue(key, suffix);
  }

  public Iterable<PrefixIterable<T>> removeValues(CharSequence key, IPredicate<PrefixIterable<T>> predicate) {
    return prefixes.removeValues(key, predicate);
  }

  public Iterable<PrefixIterable<T>> removeValues(CharIterable key, IPredicate<PrefixIterable<T>> predicate) {
    return prefixes.removeValues(key, predicate);
  }

  public Node replaceValue(CharSequence oldKey, IPredicate<PrefixIterable<T>> predicate, CharSequence newKey, PrefixIterable<T> newValue) {
    return prefixes.replaceValue(oldKey, predicate, newKey, newValue);
  }

  public PrefixIterator<T> prefixIterator() {
    return new ConcatIterator();
  }

  private class ConcatIterator implements PrefixIterator<T> {
    private final PrefixIterator<PrefixIterable<T>> prefixIterator = prefixes.prefixIterator();
    private boolean inPrefixes = true;
    private final List<PrefixIterator<T>> suffixIterators = new ArrayList<PrefixIterator<T>>();

    /**
     * Feeds the step char by char. Suffix cursors already running get the char first; then the
     * prefix cursor moves, and each suffix reader stored at the node it reaches starts a new
     * cursor for the chars that follow.
     */
    public boolean move(CharIterable step) {
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        SingletonCharIterable c = new SingletonCharIterable(i.next());
        for (int s = suffixIterators.size() - 1; s >= 0; s--) {
          if (!(suffixIterators.get(s).move(c))) {
            suffixIterators.remove(s);
          }
        }
        if (inPrefixes) {
          inPrefixes = prefixIterator.move(c);
          if (inPrefixes) {
            Iterable<PrefixIterable<T>> suffixes = prefixIterator.getValues(null);
            if (suffixes != null) {
              for (PrefixIterable<T> suffix : suffixes) {
                suffixIterators.add(suffix.prefixIterator());
              }
            }
          }
        }
        if (!(inPrefixes) && suffixIterators.isEmpty()) {
          return false;
        }
      }
      return true;
    }

    public Iterable<T> getValues(IPredicate<T> predicate) {
      List<T> result = new ArrayList<T>();
      for (PrefixIterator<T> suffixIterator : suffixIterators) {
        addAll(result, suffixIterator.getValues(predicate));
      }
      return result;
    }

    public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
      List<T> result = new ArrayList<T>();
      for (PrefixIterator<T> suffixIterator : suffixIterators) {
        addAll(result, suffixIterator.getDescendantValues(predicate));
      }
      return result;
    }

    private void addAll(List<T> result, Iterable<T> values) {
      if (values != null) {
        for (T value : values) {
          result.add(value);
        }
      }
    }
  }
}
