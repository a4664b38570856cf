package jetbrains.mps.parser.runtime.context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.parser.runtime.lexer.Word;

/**
 * A node of the syntax tree that a parser rule builds. Children are kept in insertion order, each
 * under a role name (null for unnamed children). A node is itself the symbol of its rule: after
 * setSymbol it has the rule's position, length and acceptance, and keeps the rule's symbol tree
 * for collecting completions.
 */
public class ASTNode extends Symbol implements Cloneable {
  private final ASTType<?> astType;
  private ASTNode parent;
  private String role;
  private List<ASTNode> children = new ArrayList<ASTNode>(2);
  private String style;
  private boolean atom;
  private boolean suggestWhole;
  private int startOffset;
  private int endOffset;

  public ASTNode(ASTType<?> astType) {
    super(0, false);
    this.astType = astType;
  }

  public boolean hasType(ASTType<?> type) {
    return astType == type;
  }

  /**
   * Takes over the rule's result: position, length and acceptance come from symbol, and the
   * children are cut down to those on the accepted path through the symbol tree, so alternatives
   * and repetitions that were tried and failed leave no nodes behind.
   */
  public void setSymbol(List<Word> words, Symbol symbol) {
    this.position = symbol.position;
    this.length = symbol.length;
    this.accepted = symbol.accepted;
    clearChildSymbols();
    append(symbol);

    Map<ASTNode, Boolean> kept = new IdentityHashMap<ASTNode, Boolean>();
    if (symbol instanceof ASTNode) {
      if (symbol.accepted) {
        kept.put((ASTNode) symbol, true);
      }
    } else {
      collectAccepted(symbol, kept);
    }
    List<ASTNode> remaining = new ArrayList<ASTNode>(children.size());
    for (ASTNode child : children) {
      if (kept.containsKey(child)) {
        remaining.add(child);
      } else {
        child.parent = null;
      }
    }
    children = remaining;

    if (position < words.size()) {
      startOffset = words.get(position).getStartOffset();
    } else {
      startOffset = (words.isEmpty() ? 0 : words.get(words.size() - 1).getEndOffset());
    }
    int last = Math.min(position + length, words.size()) - 1;
    endOffset = (length > 0 && last >= position ? words.get(last).getEndOffset() : startOffset);
  }

  private static void collectAccepted(Symbol symbol, Map<ASTNode, Boolean> kept) {
    for (Symbol child : symbol.getChildSymbols()) {
      if (!(child.accepted)) {
        continue;
      }
      if (child instanceof ASTNode) {
        kept.put((ASTNode) child, true);
      } else {
        collectAccepted(child, kept);
      }
    }
  }

  /**
   * Offset in the text of the first word of this node (set by setSymbol).
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * Offset in the text just past the last word of this node (set by setSymbol).
   */
  public int getEndOffset() {
    return endOffset;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public String getStyle() {
    return style;
  }

  /**
   * An atom is highlighted as one span, its own style covering everything inside it. With
   * suggestWhole, a completion offered inside the atom replaces the atom's whole text rather than
   * the text up to the caret.
   */
  public void setAtom(boolean atom, boolean suggestWhole) {
    this.atom = atom;
    this.suggestWhole = suggestWhole;
  }

  public boolean isAtom() {
    return atom;
  }

  public boolean isSuggestWhole() {
    return suggestWhole;
  }

  public <T extends ASTNode> T addChild(String role, T child) {
    return addChild(this, role, child);
  }

  public Iterable<ASTNode> children() {
    return new ArrayList<ASTNode>(children);
  }

  /**
   * The direct children of any of the given types, in order.
   */
  public <T extends ASTNode> Iterable<T> children(ASTType<? extends T>... types) {
    List<T> result = new ArrayList<T>();
    for (ASTNode child : children) {
      if (isOfType(child, types)) {
        result.add((T) child);
      }
    }
    return result;
  }

  /**
   * All nodes below this one (not the node itself) of any of the given types, in document order.
   * With no types every descendant is returned.
   */
  public <T extends ASTNode> Iterable<T> descendants(ASTType<? extends T>... types) {
    List<T> result = new ArrayList<T>();
    collectDescendants(this, types, result);
    return result;
  }

  private static <T extends ASTNode> void collectDescendants(ASTNode node, ASTType<?>[] types, List<T> result) {
    for (ASTNode child : node.children) {
      if (types == null || types.length == 0 || isOfType(child, types)) {
        result.add((T) child);
      }
      collectDescendants(child, types, result);
    }
  }

  private static boolean isOfType(ASTNode node, ASTType<?>[] types) {
    for (ASTType<?> type : types) {
      if (node.astType == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * A deep copy: the subclass and its fields are kept, the children are copied, and the copy has
   * no parent.
   */
  public ASTNode copy() {
    ASTNode copy;
    try {
      copy = (ASTNode) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
    copy.copySymbolState(this);
    copy.parent = null;
    copy.children = new ArrayList<ASTNode>(children.size());
    for (ASTNode child : children) {
      ASTNode childCopy = child.copy();
      childCopy.parent = copy;
      copy.children.add(childCopy);
    }
    return copy;
  }

  /**
   * Adds child under role at the end of parent's children, detaching it from a previous parent.
   * Returns child.
   */
  public static <T extends ASTNode> T addChild(ASTNode parent, String role, T child) {
    if (parent == null || child == null) {
      return child;
    }
    ASTNode node = child;
    if (node.parent != null) {
      delete(node);
    }
    node.parent = parent;
    node.role = role;
    parent.children.add(node);
    return child;
  }

  /**
   * Adds child to the first of the given nodes; when there is none the child is returned unadded.
   */
  public static <T extends ASTNode> T addChild(Iterable parents, String role, T child) {
    if (parents != null) {
      for (Object parent : parents) {
        return addChild((ASTNode) parent, role, child);
      }
    }
    return child;
  }

  /**
   * The children of node under role, in order, as a snapshot. A null node has none. The result is
   * a raw Iterable of ASTNode, so callers may read it as nodes of the subclass the role holds.
   */
  public static Iterable getChildren(ASTNode node, String role) {
    List<ASTNode> result = new ArrayList<ASTNode>();
    addChildren(node, role, result);
    return result;
  }

  /**
   * The children under role of every given node, in order.
   */
  public static Iterable getChildren(Iterable nodes, String role) {
    List<ASTNode> result = new ArrayList<ASTNode>();
    if (nodes != null) {
      for (Object node : nodes) {
        addChildren((ASTNode) node, role, result);
      }
    }
    return result;
  }

  private static void addChildren(ASTNode node, String role, List<ASTNode> result) {
    if (node == null) {
      return;
    }
    for (ASTNode child : node.children) {
      if (role == null ? child.role == null : role.equals(child.role)) {
        result.add(child);
      }
    }
  }

  public static ASTNode getParent(ASTNode node) {
    return (node == null ? null : node.parent);
  }

  /**
   * Detaches node from its parent; a node without a parent is left as it is.
   */
  public static void delete(ASTNode node) {
    if (node == null || node.parent == null) {
      return;
    }
    List<ASTNode> siblings = node.parent.children;
    for (int i = 0; i < siblings.size(); i++) {
      if (siblings.get(i) == node) {
        siblings.remove(i);
        break;
      }
    }
    node.parent = null;
    node.role = null;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(astType);
    if (!(children.isEmpty())) {
      builder.append('(');
      boolean first = true;
      for (ASTNode child : children) {
        if (!(first)) {
          builder.append(", ");
        }
        first = false;
        if (child.role != null) {
          builder.append(child.role).append('=');
        }
        builder.append(child);
      }
      builder.append(')');
    }
    return builder.toString();
  }
}
