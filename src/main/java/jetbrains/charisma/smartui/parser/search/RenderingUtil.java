/*
 * Turns a parsed search-request AST back into query text. print walks the terms and joins them
 * with " or ". printTerm joins a term's non-space items with single spaces, and printItem
 * dispatches on each item's node type to render quoted text, negated text, alone values prefixed
 * with "#" or "-", categorized "field: values" items, issue values and plain text. Individual
 * values go through the ValueASTNode overload, which wraps an identifier in braces when
 * isComplexIdentifier flags it. All output accumulates in one shared StringBuilder, and join
 * places separators by checking whether the builder grew.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

import org.apache.commons.lang.StringUtils;

public class RenderingUtil {
  public static String print(ASTNode node) {
    StringBuilder builder = new StringBuilder();
    print(node, builder);
    return builder.toString();
  }

  public static void print(ASTNode node, final StringBuilder builder) {
    // The three separators " ", "or", " " are appended one after another, giving " or " between
    // terms.
    join(ASTUtil.getTerms(node), builder, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
      public void invoke(final StringBuilder builder, ASTNode term) {
        printTerm(term, builder);
      }
    }, " ", "or", " ");
  }

  public static void printTerm(ASTNode node, final StringBuilder builder) {
    join(Sequence.fromIterable(ASTNode.getChildren(node, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        // Items holding a "space" child are dropped here; join supplies the single space between
        // the items that are kept.
        return Sequence.fromIterable(ASTNode.getChildren(it, "space")).isEmpty();
      }
    }), builder, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
      public void invoke(final StringBuilder builder, final ASTNode item) {
        // Only the item's first child is rendered.
        printItem(Sequence.fromIterable(item.children()).first(), builder);
      }
    }, " ");
  }

  public static void printItem(ASTNode node, final StringBuilder builder) {
    if (node.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) node;
      builder.append("\"").append(quotedText.queryWord).append("\"");
    } else if (node.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode negativeText = node;
      builder.append("-");
      // The output is "-" followed by whatever printItem renders for the first quotedText child.
      printItem((ASTNode) Sequence.fromIterable(ASTNode.getChildren(negativeText, "quotedText")).first(), builder);
    } else if (node.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
      ASTNode positiveAloneValue = node;
      builder.append("#");
      // The value sits two levels down, under the "value" child's own "value" child.
      print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(positiveAloneValue, "value"), "value")).first(), builder);
    } else if (node.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
      ASTNode negativeAloneValue = node;
      builder.append("-");
      print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(negativeAloneValue, "value"), "value")).first(), builder);
    } else if (node.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode categorized = node;
      // A categorized item starts with the head's field alias plus ": ", for example "project: ".
      // Sort pairs, has fields and category values then follow.
      builder.append(((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "head")).first()).fieldAlias).append(":").append(" ");
      // Sort pairs from both the head and the tail of sortEnd are joined with ", ".
      join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "sortEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "sortEnd"), "tail"))), builder, new _FunctionTypes._void_P2_E0<StringBuilder, PredefinedParser.SortPairASTNode>() {
        public void invoke(final StringBuilder builder, final PredefinedParser.SortPairASTNode pair) {
          print(pair, builder);
        }
      }, ",", " ");
      // Each join starts a fresh separator check, so the sort, has and value groups are written
      // back to back with no separator between groups.
      join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "hasEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "hasEnd"), "tail"))), builder, new _FunctionTypes._void_P2_E0<StringBuilder, PredefinedParser.HasFieldASTNode>() {
        public void invoke(final StringBuilder builder, final PredefinedParser.HasFieldASTNode hasField) {
          print(hasField, builder);
        }
      }, ",", " ");
      join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "tail"))), builder, new _FunctionTypes._void_P2_E0<StringBuilder, CategoryParser.CategoryValueASTNode>() {
        public void invoke(final StringBuilder builder, final CategoryParser.CategoryValueASTNode categoryValue) {
          print(categoryValue, builder);
        }
      }, ",", " ");
    } else if (node.hasType(SearchRequestParser.ISSUE)) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) node;
      print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(issue, "value")).first(), builder);
    } else if (node.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) node;
      builder.append(text.queryWord);
    }
  }

  public static void print(ValueParser.ValueASTNode value, StringBuilder builder) {
    // A null or empty identifier writes nothing and gets no braces, because isComplexIdentifier
    // returns false for it.
    boolean isValueComplex = isComplexIdentifier(value.identifier);
    if (isValueComplex) {
      builder.append("{");
    }
    if (StringUtils.isNotEmpty(value.identifier)) {
      builder.append(value.identifier);
    }
    if (isValueComplex) {
      builder.append("}");
    }
  }

  public static void print(PredefinedParser.SortPairASTNode sortPair, StringBuilder builder) {
    print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(sortPair, "value")).first(), builder);
    PredefinedParser.SortDirASTNode dir = (PredefinedParser.SortDirASTNode) Sequence.fromIterable(ASTNode.getChildren(sortPair, "d")).first();
    if (dir != null) {
      // A direction is appended only when the pair has a "d" child; for example, value priority
      // with asc gives "priority asc".
      builder.append(" ").append(dir.asc ? "asc" : "desc");
    }
  }

  public static void print(PredefinedParser.HasFieldASTNode hasField, StringBuilder builder) {
    // A false pos marks an excluded has field, which renders with a leading "-".
    if (!(hasField.pos)) {
      builder.append("-");
    }
    print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(hasField, "value")).first(), builder);
  }

  public static void print(CategoryParser.CategoryValueASTNode categoryValue, StringBuilder builder) {
    if (!(categoryValue.pos)) {
      builder.append("-");
    }
    print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categoryValue, "leftValue"), "value")).first(), builder);
    // The right value lies three levels down, through rangeEnd. When it is present the value
    // renders as a range, for example "1 .. 5".
    ValueParser.ValueASTNode rangeRight = (ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(categoryValue, "rangeEnd"), "rightValue"), "value")).first();
    if (rangeRight != null) {
      builder.append(" ").append("..").append(" ");
      print(rangeRight, builder);
    }
  }

  private static <T> void join(Iterable<T> items, StringBuilder builder, _FunctionTypes._void_P2_E0<? super StringBuilder, ? super T> appendElement, String... separators) {
    // position holds the builder length from before the previous element was written. A separator
    // is added only if that element actually wrote something, so the first element never gets one
    // and empty elements leave no doubled separators. For example, rendering A, an empty element,
    // then B gives "A, B".
    int position = builder.length();
    for (T element : Sequence.fromIterable(items)) {
      if (position < builder.length() && separators != null) {
        for (String separator : separators) {
          builder.append(separator);
        }
      }
      position = builder.length();
      appendElement.invoke(builder, element);
    }
  }

  public static boolean isComplexIdentifier(String identifier) {
    if (StringUtils.isEmpty(identifier)) {
      return false;
    }
    // Any space forces braces; for example, "In Progress" becomes "{In Progress}".
    if (identifier.indexOf(' ') >= 0) {
      return true;
    }
    char c = identifier.charAt(0);
    // A leading character that this renderer itself emits as syntax (- { " , . : #) also forces
    // braces; for example, "-1" becomes "{-1}".
    return (c == '-' || c == '{' || c == '"' || c == ',' || c == '.' || c == ':' || c == '#');
  }
}
