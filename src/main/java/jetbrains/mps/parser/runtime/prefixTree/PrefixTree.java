/*
 * Maps string keys to any number of values using a trie whose edges live in one sorted map rather
 * than inside the nodes. Each node has an int number, and the child reached by character c is
 * stored under number<<16|c. Because one parent's child keys are contiguous, a subMap range yields
 * its children in character order, which traversal, printing and the descendant iterator all rely
 * on. Removing values prunes emptied leaves and keeps their numbers for reuse. Iterators walk the
 * same map through getDescendantNode.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.collections.parallel.runtime.ParallelSequenceFactory;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;

/**
 * Associates values of type <T> with keys (strings).
 * <p/>
 * PrefixTree has the following features:
 * <li> add value - to add a value, use the method <code>addValue(CharSequence key, T value)</code>. It is possible to associate
 * several values with one key.
 * <li> get values - values can be obtained for a given key <i>k</i>, or for <i>k</i> along with the values for all keys
 * that extend <i>k</i>.
 */
public class PrefixTree<T> implements PrefixCollection<T,T>, TraversablePrefixIterable<T> {
  /**
   * Has no entry in parentToChildren and is reached only through this field.
   */
  private Node<T> root;

  // May contain indexes of deleted nodes that can be reused
  private List<Integer> deletedIndeces;

  // parentId*2^16 + c -> child node
  private Map<Long, Node<T>> parentToChildren;

  /**
   * When set, TreeIterator wraps descendant lookups in a parallel sequence using myBlockSize as
   * the block size.
   */
  private boolean myParallel = false;
  private int myBlockSize = 50;

  public PrefixTree() {
    root = createNode();
    parentToChildren = new TreeMap<Long, Node<T>>();
  }

  /**
   * Each map entry is one non-root node, so the root is not counted.
   */
  public int getNodesCount() {
    return MapSequence.fromMap(parentToChildren).count();
  }

  /**
   * Associate <code>value</code> with a <code>key</code>. Equivalent to
   * <code>addValue(new CharSequenceIterable(key), value);</code>.
   */
  public Node addValue(CharSequence key, T value) {
    return addValue(new CharSequenceIterable(key), value);
  }

  /**
   * Associate <code>value</code> with a <code>key</code>. Returns the node for the key.
   */
  public Node addValue(CharIterable key, T value) {
    // With create set to true, any missing nodes along the key are added, so this never returns
    // null.
    Node<T> node = getDescendantNode(null, key, true);
    node.addValue(value);
    return node;
  }

  /**
   * Removes values matching the predicate from the node identified by the key.
   * Equivalent to <code>removeValues(new CharSequenceIterable(key), predicate)</code>.
   */
  public Iterable<T> removeValues(CharSequence key, IPredicate<T> predicate) {
    return removeValues(new CharSequenceIterable(key), predicate);
  }

  /**
   * Removes values matching the predicate from the node identified by the key.
   * If predicate is <code>null</code>, then all values are removed.
   * Redundant nodes are also removed.
   */
  public Iterable<T> removeValues(CharIterable key, IPredicate<T> predicate) {
    // find the node to remove
    List<Node<T>> path = ListSequence.fromList(new ArrayList<Node<T>>());
    // path collects each ancestor of the target node, root first, so it can be walked back while
    // pruning.
    Node<T> node = root;
    CharIterator i = key.iterator();
    while (i.hasNext()) {
      ListSequence.fromList(path).addElement(node);
      Node<T> childNode = getChildNode(node, i.next(), false);
      if (childNode == null) {
        // If the key is absent, nothing is removed and null is returned rather than an empty
        // sequence.
        return null;
      }
      node = childNode;
    }
    Iterable<T> removedValues = node.removeValues(predicate);

    // remove the nodes that does not contain values
    int pathElementIndex = ListSequence.fromList(path).count() - 1;
    CharIterator i1 = key.reverseIterator();
    // Walks back from the key's last character, deleting each node left with no values and no
    // children. For key "ab", an emptied "b" leaf is unlinked from the "a" node, and the "a" node
    // goes too if it is now empty and childless.
    while (i1.hasNext() && !node.hasValues() && !hasChildNodes(node)) {
      Node<T> parentNode = ListSequence.fromList(path).getElement(pathElementIndex--);
      char c = i1.next();
      deleteNode(parentNode, c);
      node = parentNode;
    }

    return removedValues;
  }

  /**
   * Insertion happens even when oldKey had nothing to remove.
   */
  public Node replaceValue(CharSequence oldKey, IPredicate<T> predicate, CharSequence newKey, T newValue) {
    removeValues(oldKey, predicate);
    return addValue(newKey, newValue);
  }

  public void setParallel(boolean parallel) {
    myParallel = parallel;
  }

  public void setParallel(boolean parallel, int blockSize) {
    myParallel = parallel;
    myBlockSize = blockSize;
  }

  public PrefixIterator<T> prefixIterator() {
    return new TreeIterator<T>(this);
  }

  public void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f) {
    traverse(root, new StringBuilder(), f);
  }

  private void traverse(Node<T> node, StringBuilder builder, _FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f) {
    // Called for every node, including nodes that were never given a value, whose values arrive as
    // null.
    f.invoke(builder, node.getValues());
    int length = builder.length();
    // The sorted submap yields children in ascending character order.
    for (IMapping<Long, Node<T>> child : MapSequence.fromMap(getChildNodesSubmap(node))) {
      // The low 16 bits of the map key are the edge character.
      char c = (char) (child.key() & 0xFFFFL);
      builder.append(c);
      traverse(child.value(), builder, f);
      // Truncates back to this node's key so that siblings don't inherit this child's character.
      builder.setLength(length);
    }
  }

  /**
   * A null node means the walk starts at the root. When create is false, the walk stops and
   * returns null at the first missing child.
   */
  private Node<T> getDescendantNode(Node<T> node, CharIterable subkey, boolean create) {
    if (node == null) {
      node = root;
    }
    CharIterator i = subkey.iterator();
    while (i.hasNext()) {
      char c = i.next();
      node = getChildNode(node, c, create);
      if (node == null) {
        break;
      }
    }
    return node;
  }

  /**
   * Returns the values of <code>node</code> and of all its descendants.
   */
  protected Iterable<T> getDescendantValues(Node<T> node) {
    if (node == null) {
      node = root;
    }
    // Lazy: the subtree is walked only when the result is iterated, and each iterator starts a
    // fresh walk.
    return new MyIterable(node);
  }

  private Node<T> getChildNode(Node<T> node, char c, boolean create) {
    long nodeNumber = node.getNodeNumber();
    // For example, node 3 with 'a' (97) gives 3 * 65536 + 97 = 196705.
    long childKey = nodeNumber << 16 | c;
    Node<T> childNode = MapSequence.fromMap(parentToChildren).get(childKey);
    if (create && childNode == null) {
      childNode = createNode();
      MapSequence.fromMap(parentToChildren).put(childKey, childNode);
    }
    return childNode;
  }

  private boolean hasChildNodes(Node<T> node) {
    return MapSequence.fromMap(getChildNodesSubmap(node)).isNotEmpty();
  }

  private Iterable<Node<T>> getChildNodes(Node<T> node) {
    return MapSequence.fromMap(getChildNodesSubmap(node)).values();
  }

  private Map<Long, Node<T>> getChildNodesSubmap(Node<T> node) {
    long nodeNumber = node.getNodeNumber();
    // The range starting at number<<16 holds the keys of this node's children.
    long lowBound = nodeNumber << 16;
    long highBound = lowBound | 0xFFFFL;
    // The cast holds because the constructor always makes parentToChildren a TreeMap.
    return ((SortedMap<Long, Node<T>>) parentToChildren).subMap(lowBound, highBound);
  }

  private Node<T> createNode() {
    int nodeNumber;
    // Numbers freed by deleteNode are reused first, the most recently freed one first.
    if (ListSequence.fromList(deletedIndeces).isNotEmpty()) {
      nodeNumber = ListSequence.fromList(deletedIndeces).removeLastElement();
    } else {
      // Otherwise the new node takes one past the count of non-root nodes, since the root also
      // holds a number.
      nodeNumber = MapSequence.fromMap(parentToChildren).count() + (root != null ? 1 : 0);
    }
    return new Node<T>(nodeNumber);
  }

  private void deleteNode(Node<T> parentNode, char c) {
    long nodeNumber = parentNode.getNodeNumber();
    long childKey = nodeNumber << 16 | c;
    Node<T> childNode = MapSequence.fromMap(parentToChildren).removeKey(childKey);
    if (deletedIndeces == null) {
      deletedIndeces = ListSequence.fromList(new ArrayList<Integer>(1));
    }
    // The freed number goes onto the stack that createNode pops.
    ListSequence.fromList(deletedIndeces).addElement(childNode.getNodeNumber());
  }

  public String toString() {
    return toString(null);
  }

  public String toString(Node<T> subtree) {
    if (subtree == null) {
      subtree = root;
    }
    StringBuilder builder = new StringBuilder();
    append(subtree, builder, 0);
    return builder.toString();
  }

  private void append(Node<T> subtree, StringBuilder builder, int offset) {
    // Prints {number}[values], then each child on its own line as "c: ", indented two spaces
    // deeper per level.
    builder.append('{').append(subtree.getNodeNumber()).append('}');
    subtree.appendToString(builder);
    for (IMapping<Long, Node<T>> pair : MapSequence.fromMap(getChildNodesSubmap(subtree))) {
      builder.append('\n');
      for (int i = 0; i < offset + 2; i++) {
        builder.append(' ');
      }
      builder.append((char) (pair.key() & 0xFFFFL)).append(": ");
      append(pair.value(), builder, offset + 2);
    }
  }

  static public class TreeIterator<S> implements PrefixIterator<S> {
    protected PrefixTree<S> tree;
    protected Node<S> node;

    /**
     * Starts at the root, so the first move consumes the first characters of the key.
     */
    protected TreeIterator(PrefixTree<S> tree) {
      this.tree = tree;
      this.node = tree.root;
    }

    public boolean move(CharIterable step) {
      // Once a move misses, node stays null and every later move returns false.
      if (node == null) {
        return false;
      }
      node = tree.getDescendantNode(node, step, false);
      return (node != null);
    }

    /**
     * This hook runs before predicate filtering; PrefixTreeEx overrides it to resolve
     * IValueSelector values.
     */
    protected Iterable<S> preselectValues(Iterable<S> values) {
      return values;
    }

    public Iterable<S> getValues(final IPredicate<S> predicate) {
      // Stays null once the iterator has missed, so callers receive null rather than an empty
      // sequence.
      Iterable<S> values = null;
      if (node != null) {
        values = preselectValues(node.getValues());
        if (predicate != null) {
          values = Sequence.<S>fromIterable(values).where(new IWhereFilter<S>() {
            public boolean accept(S it) {
              return predicate.matches(it);
            }
          });
        }
      }
      return values;
    }

    public Iterable<S> getDescendantValues(final IPredicate<S> predicate) {
      Iterable<S> values = null;
      if (node != null) {
        values = preselectValues(tree.getDescendantValues(node));
        if (tree.myParallel) {
          // Wrapping happens before the predicate is applied, so the filter runs on the parallel
          // sequence.
          values = ParallelSequenceFactory.newParallelSequence(values). setBlockSize(tree.myBlockSize);
        }
        if (predicate != null) {
          values = Sequence.<S>fromIterable(values).where(new IWhereFilter<S>() {
            public boolean accept(S it) {
              return predicate.matches(it);
            }
          });
        }
      }
      return values;
    }
  }

  public class MyIterable implements Iterable<T> {

    private Node<T> subTreeRoot;

    public MyIterable(Node<T> subTreeRoot) {
      this.subTreeRoot = subTreeRoot;
    }

    public Iterator<T> iterator() {
      return new MyIterator(subTreeRoot);
    }

  }

  /**
   * Walks a subtree in pre-order with an explicit stack, yielding each node's values before those
   * of its children.
   */
  public class MyIterator implements Iterator<T> {

    private List<Node<T>> stack = ListSequence.fromList(new ArrayList<Node<T>>());
    private Iterator<T> currentValues;
    private T nextElement;
    /**
     * UNKNOWN_NEXT means advance has not yet run for the next element. HAS_NEXT means nextElement
     * holds that element. NO_NEXT means the walk is over.
     */
    private int state = MyIteratorStates.UNKNOWN_NEXT;

    public MyIterator(Node<T> subTreeRoot) {
      ListSequence.fromList(stack).addElement(subTreeRoot);
    }

    public boolean hasNext() {
      switch (state) {
        case MyIteratorStates.UNKNOWN_NEXT:
          return advance();
        case MyIteratorStates.HAS_NEXT:
          return true;
        default:
          return false;
      }
    }

    public T next() {
      // Repeated hasNext calls don't advance; only next releases the buffered element, by
      // returning the state to UNKNOWN_NEXT.
      if (hasNext()) {
        state = MyIteratorStates.UNKNOWN_NEXT;
        return nextElement;
      }
      throw new NoSuchElementException();
    }

    private boolean advance() {
      // Drains the current node's remaining values before popping another node.
      if (currentValues != null && currentValues.hasNext()) {
        nextElement = currentValues.next();
        state = MyIteratorStates.HAS_NEXT;
        return true;
      }

      while (ListSequence.fromList(stack).isNotEmpty()) {
        Node<T> currentNode = ListSequence.fromList(stack).removeLastElement();
        NavigableMap<Long, Node<T>> childNodesSubmap = (NavigableMap<Long, Node<T>>) getChildNodesSubmap(currentNode);
        // Children are pushed in descending order so that the lowest character is popped first.
        Collection<Node<T>> reverseChildren = childNodesSubmap.descendingMap().values();
        ListSequence.fromList(stack).addSequence(Sequence.<Node<T>>fromIterable(reverseChildren));
        // A node without values is skipped, but its children were already pushed; hasValues also
        // guarantees that the next call below succeeds.
        if (currentNode.hasValues()) {
          currentValues = Sequence.fromIterable(currentNode.getValues()).iterator();
          nextElement = currentValues.next();
          state = MyIteratorStates.HAS_NEXT;
          return true;
        }
      }

      state = MyIteratorStates.NO_NEXT;
      return false;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  public static class MyIteratorStates {
    private static final int UNKNOWN_NEXT = 0;
    private static final int HAS_NEXT = 1;
    private static final int NO_NEXT = 2;
  }
}
