/*
 * Kinds of parse tree node; CategoryNode and FilterFieldNode pass theirs to ParseTreeNode.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

public enum NodeType {
  CATEGORY,
  FILTER_FIELD,
  OR,
  TEXT,
  COMMA,
  TEXT_SEARCH_MODIFIER
}
