/*
 * Parse tree node of type CATEGORY that also carries the BaseField it refers to; both constructors
 * pass their children, position and text on to ParseTreeNode unchanged.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;

public class CategoryNode extends ParseTreeNode {
  private BaseField category;

  public CategoryNode(BaseField category, List<ParseTreeNode> nodes, int startOffset, int endOffset, String value) {
    super(NodeType.CATEGORY, nodes, startOffset, endOffset, value);
    this.category = category;
  }

  /**
   * Takes a single index rather than a start and end offset; the superclass decides how that index
   * becomes a range.
   */
  public CategoryNode(BaseField category, List<ParseTreeNode> nodes, int index, String value) {
    super(NodeType.CATEGORY, nodes, index, value);
    this.category = category;
  }

  public BaseField getCategory() {
    return category;
  }
}
