/*
 * Parse tree node of type FILTER_FIELD that holds the matched IFilterField; it is built either
 * from an explicit text span or from an index, where the field's name becomes the text.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;

public class FilterFieldNode extends ParseTreeNode {
  private IFilterField filterField;

  public FilterFieldNode(IFilterField value, List<ParseTreeNode> nodes, int startOffset, int endOffset, String textValue) {
    super(NodeType.FILTER_FIELD, nodes, startOffset, endOffset, textValue);
    this.filterField = value;
  }

  /**
   * value must not be null here, since its name is read before the field is stored.
   */
  public FilterFieldNode(IFilterField value, List<ParseTreeNode> nodes, int index) {
    super(NodeType.FILTER_FIELD, nodes, index, value.getName());
    this.filterField = value;
  }

  public IFilterField getFilterField() {
    return this.filterField;
  }
}
