/*
 * A two-element tuple pairing a prefix parse node at index 0 with a filter field node at index 1.
 * The one-argument accessors set through _0 and _1 and return their result. assignFrom copies from
 * another tuple of the same types and returns this pair.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.smartui.parser.parseTreeNode.FilterFieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class TreeNodePair extends MultiTuple._2<ParseTreeNode, FilterFieldNode> {
  public TreeNodePair() {
    super();
  }

  public TreeNodePair(ParseTreeNode prefix, FilterFieldNode fieldNode) {
    super(prefix, fieldNode);
  }

  public ParseTreeNode prefix(ParseTreeNode value) {
    return super._0(value);
  }

  public FilterFieldNode fieldNode(FilterFieldNode value) {
    return super._1(value);
  }

  public ParseTreeNode prefix() {
    return super._0();
  }

  public FilterFieldNode fieldNode() {
    return super._1();
  }

  public TreeNodePair assignFrom(Tuples._2<ParseTreeNode, FilterFieldNode> from) {
    return (TreeNodePair) super.assign(from);
  }
}
