/*
 * Decides whether a parsed search request is complex by walking down from the request to its
 * terms, from each term to its "item" children, and then classifying the first child of a term
 * item. A request or term is simple only when it has no children or exactly one simple child; two
 * or more children make it complex at once. A term item is simple only when it starts with a
 * positive or negative alone value, or with a node of a type not listed.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

public class ComplexityAnalyzer {

  public static boolean isComplexRequest(ASTNode request) {
    return isComplexNode(request);
  }

  private static <T extends ASTNode> boolean isComplexSequence(Iterable<T> nodes) {
    // A request with one term holding one alone value is simple, while two terms, or one term with
    // two items, is complex without inspecting them. An empty sequence is simple.
    switch (Sequence.fromIterable(nodes).count()) {
      case 0:
        return false;
      case 1:
        return isComplexNode(Sequence.fromIterable(nodes).first());
      default:
        return true;
    }
  }

  private static boolean isComplexNode(ASTNode node) {
    ASTNode current = node;
    if (current.hasType(SearchRequestParser.SEARCH_REQUEST)) {
      ASTNode searchRequest = current;
      return isComplexSequence(ASTUtil.getTerms(searchRequest));
    }
    if (current.hasType(SearchRequestParser.TERM)) {
      ASTNode term = current;
      return isComplexSequence(ASTNode.getChildren(term, "item"));
    }
    if (current.hasType(SearchRequestParser.TERM_ITEM)) {
      ASTNode termItem = current;
      return isComplexTermItem(termItem);
    }
    // Nodes of any other type are treated as simple.
    ASTNode any = current;
    return false;
  }

  /**
   * Any term item that contains fields shall be considered complex
   * Any term item that contains text shall be considered complex
   * Any term that consists of single word shall be considered simple
   */
  private static boolean isComplexTermItem(ASTNode termItem) {
    // Only the first child is inspected, and the code expects the term item to have at least one.
    ASTNode first = (ASTNode) Sequence.fromIterable(termItem.children()).first();
    if (first.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) first;
      return true;
    }
    if (first.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode negativeText = first;
      return true;
    }
    if (first.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
      ASTNode positiveAloneValue = first;
      return false;
    }
    if (first.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
      ASTNode negativeAloneValue = first;
      return false;
    }
    if (first.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode categorized = first;
      return true;
    }
    if (first.hasType(SearchRequestParser.ISSUE)) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) first;
      return true;
    }
    if (first.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) first;
      return true;
    }
    // Child types not listed above fall through to simple.
    ASTNode other = first;
    return false;
  }
}
