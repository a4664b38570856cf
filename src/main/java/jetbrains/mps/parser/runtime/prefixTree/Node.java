/*
 * One prefix-tree node: a fixed number that PrefixTree uses to key its child map, plus a lazily
 * created list of the values stored under that node's key.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class Node<T> {
  private final int nodeNumber;
  private List<T> values;

  public Node(int nodeNumber) {
    this.nodeNumber = nodeNumber;
  }

  public int getNodeNumber() {
    return nodeNumber;
  }

  public Iterable<T> getValues() {
    // Null until the first addValue, so callers should check hasValues first.
    return values;
  }

  public void addValue(T value) {
    if (this.values == null) {
      this.values = new ArrayList<T>(2);
    }
    this.values.add(value);
  }

  public boolean hasValues() {
    return values != null && values.size() > 0;
  }

  /**
   * Removes in place and returns what was removed. With a null predicate, the current list object
   * itself is returned and a fresh empty list takes its place.
   */
  public Iterable<T> removeValues(IPredicate<T> predicate) {
    List<T> removedValues;
    if (predicate == null) {
      removedValues = values;
      values = new ArrayList<T>(2);
    } else {
      removedValues = new ArrayList<T>();
      // a node on the path to other keys may have no values at all
      if (values != null) {
        Iterator<T> i = values.iterator();
        while (i.hasNext()) {
          T value = i.next();
          if (predicate.matches(value)) {
            removedValues.add(value);
            // Removing through the iterator keeps the scan from throwing
            // ConcurrentModificationException.
            i.remove();
          }
        }
      }
    }
    return removedValues;
  }

  public void appendToString(StringBuilder builder) {
    builder.append('[');
    boolean first = true;
    for (T value : Sequence.fromIterable(getValues())) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append(value);
    }
    builder.append(']');
  }
}
