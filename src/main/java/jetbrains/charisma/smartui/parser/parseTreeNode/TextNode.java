package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

/**
 * A plain piece of query text: a word, a comma, an "or" or a text search modifier.
 */
public class TextNode extends ParseTreeNode {
  public TextNode(NodeType type, List<ParseTreeNode> nodes, int startOffset, int endOffset, String value) {
    super(type, nodes, startOffset, endOffset, value);
  }

  public TextNode(NodeType type, List<ParseTreeNode> nodes, int index, String value) {
    super(type, nodes, index, value);
  }
}
