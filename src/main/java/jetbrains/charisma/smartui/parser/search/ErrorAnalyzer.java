/*
 * Collects the parse errors stored on the four node kinds that carry one: bare values, category
 * fields, sort pairs and has-field nodes. getParseErrors walks the descendants of those types,
 * asParseError reads the error field of each, and nodes without an error are filtered out.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

public class ErrorAnalyzer {
  public ErrorAnalyzer() {
  }

  /**
   * Returns null rather than an empty sequence when the node is null. Otherwise the result is a
   * lazy sequence that reads the tree each time it is iterated.
   */
  public static Iterable<ParseError> getParseErrors(ASTNode node) {
    Iterable<ParseError> parseErrors = null;
    if (node != null) {
      parseErrors = Sequence.fromIterable(node.descendants(SearchRequestParser.ALONE_VALUE, CategoryParser.CATEGORY_FIELD, PredefinedParser.SORT_PAIR, PredefinedParser.HAS_FIELD)).select(new ISelector<ASTNode, ParseError>() {
        public ParseError select(ASTNode it) {
          return asParseError(it);
        }
      }).where(new IWhereFilter<ParseError>() {
        public boolean accept(ParseError it) {
          return it != null;
        }
      });
    }
    return parseErrors;
  }

  /**
   * Node types other than the four listed give null, which the caller filters out.
   */
  private static ParseError asParseError(ASTNode node) {
    ASTNode current = node;

    if (current.hasType(SearchRequestParser.ALONE_VALUE)) {
      SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) current;
      return aloneValue.error;
    } else if (current.hasType(CategoryParser.CATEGORY_FIELD)) {
      CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) current;
      return categoryField.error;
    } else if (current.hasType(PredefinedParser.SORT_PAIR)) {
      PredefinedParser.SortPairASTNode predefinedPair = (PredefinedParser.SortPairASTNode) current;
      return predefinedPair.error;
    } else if (current.hasType(PredefinedParser.HAS_FIELD)) {
      PredefinedParser.HasFieldASTNode hasField = (PredefinedParser.HasFieldASTNode) current;
      return hasField.error;
    }
    ASTNode any = current;
    return null;
  }
}
