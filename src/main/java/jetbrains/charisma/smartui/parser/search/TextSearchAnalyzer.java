/*
 * Turns the text nodes built by TextParser back into query strings. getTextSearch walks the term
 * items of a parsed request and collects one string per quoted phrase or plain text, plus the
 * text-search filter values of categorized terms. getQuery and isPositiveText inspect the first
 * child of a single term. Quoted phrases come back wrapped in double quotes, and plain text comes
 * back as its queryWord.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.TextSearchFilterCreator;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

public class TextSearchAnalyzer {
  public static Iterable<String> getTextSearch(ASTNode node, final BaseField field) {
    final List<String> queryWords = ListSequence.fromList(new ArrayList<String>());
    // A null node yields an empty list rather than null.
    if (node != null) {
      Sequence.fromIterable(ASTUtil.getTermItems(node)).visitAll(new IVisitor<ASTNode>() {
        @Override
        public void visit(ASTNode it) {
          addQueryWords(it, field, queryWords);
        }
      });
    }
    return queryWords;
  }

  /**
   * A negative term yields its quoted phrase without the dash, and an unknown child type yields
   * null.
   */
  public static String getQuery(ASTNode node) {
    return getQueryForText((ASTNode) Sequence.fromIterable(node.children()).first());
  }

  /**
   * Quoted and plain text count as positive and a dash-prefixed phrase as negative; any other
   * first child throws.
   */
  public static boolean isPositiveText(ASTNode node) {
    ASTNode child = (ASTNode) Sequence.fromIterable(node.children()).first();
    if (child.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) child;
      return true;
    } else if (child.hasType(TextParser.NEGATIVE_TEXT)) {
      return false;
    } else if (child.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) child;
      return true;
    } else {
      throw new UnsupportedOperationException("Can't get if node " + child + " is positive text");
    }
  }

  private static String getQueryForText(ASTNode node) {
    ASTNode child = node;
    if (child.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) child;
      return "\"" + quotedText.queryWord + "\"";
    } else if (child.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode negativeText = (ASTNode) child;
      // Follows the quotedText child that ruleNegativeText adds, so the result matches what the
      // same phrase gives without a dash.
      return getQueryForText((ASTNode) Sequence.fromIterable(ASTNode.getChildren(negativeText, "quotedText")).first());
    } else if (child.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) child;
      return text.queryWord;
    } else {
      return null;
    }
  }

  /**
   * Negative text has no branch here, so dash-prefixed phrases add nothing to the list.
   */
  private static void addQueryWords(ASTNode node, final BaseField field, List<String> queryWords) {
    ASTNode child = (ASTNode) Sequence.fromIterable(node.children()).first();
    if (child.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode qt = (TextParser.QuotedTextASTNode) child;
      ListSequence.fromList(queryWords).addElement("\"" + qt.queryWord + "\"");
    } else if (child.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) child;
      ListSequence.fromList(queryWords).addElement(text.queryWord);
    } else if (child.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode categorized = (ASTNode) child;
      ASTNode valueEnd = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "valueEnd")).first();
      // Collects the leftValue children of both the head and tail children of the valueEnd child,
      // each cast to a category field node.
      for (CategoryParser.CategoryFieldASTNode value : (Iterable<CategoryParser.CategoryFieldASTNode>) ASTNode.getChildren(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "head")).concat(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "tail"))), "leftValue")) {
        // A null field accepts every category; otherwise only values whose field equals the given
        // one contribute, and among their values only text-search filter creators add a string.
        if (field == null || equal(field, value.field)) {
          for (IFilterField fieldValue : ListSequence.fromList(value.fieldValues)) {
            if (fieldValue instanceof TextSearchFilterCreator) {
              TextSearchFilterCreator creator = (TextSearchFilterCreator) fieldValue;
              ListSequence.fromList(queryWords).addElement(creator.getFilterValue());
            }
          }
        }
      }
    }
  }

  /**
   * Equality that allows null; with a null first argument it is true only when the second is null
   * too.
   */
  private static boolean equal(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
