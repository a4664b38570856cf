package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

/**
 * A node of the old-style flat parse tree: a kind, a text span of the query and its text. A new
 * node adds itself to the given node list (when there is one), so the list keeps query order.
 */
public class ParseTreeNode {
  private final NodeType type;
  private final int startPosition;
  private final int endPosition;
  private final String text;

  public ParseTreeNode(NodeType type, List<ParseTreeNode> nodes, int startOffset, int endOffset, String value) {
    this.type = type;
    this.startPosition = startOffset;
    this.endPosition = endOffset;
    this.text = value;
    if (nodes != null) {
      nodes.add(this);
    }
  }

  /**
   * A node that starts at index and spans its text.
   */
  public ParseTreeNode(NodeType type, List<ParseTreeNode> nodes, int index, String value) {
    this(type, nodes, index, index + (value == null ? 0 : value.length()), value);
  }

  public NodeType getType() {
    return type;
  }

  public int getStartPosition() {
    return startPosition;
  }

  public int getEndPosition() {
    return endPosition;
  }

  public String getText() {
    return text;
  }

  public String toString() {
    return type + "[" + startPosition + ".." + endPosition + "] " + text;
  }
}
