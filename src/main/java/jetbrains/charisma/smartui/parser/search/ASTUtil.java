/*
 * Static helpers that read and build search-request AST nodes through the child roles head, tail,
 * item, valueEnd and hasEnd. List-like roles are filled in order: the first child goes under head
 * and every later one under tail, and readers concatenate head before tail. addCategorized and
 * addHasFields each attach a term item holding a categorized node whose category head names the
 * field by its first alias, then append values through the addValue overloads.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

public class ASTUtil {
  public ASTUtil() {
  }

  /**
   * Returns null for a null node, so callers must handle that before iterating.
   */
  public static Iterable<ASTNode> getTerms(ASTNode n) {
    Iterable<ASTNode> res = null;
    if (n != null) {
      res = n.children(SearchRequestParser.TERM);
    }
    return res;
  }

  /**
   * The first term becomes head and any further term goes to tail; for example, three calls give
   * one head child and two tail children.
   */
  public static void addTerm(ASTNode node, ASTNode term) {
    if (Sequence.fromIterable(ASTNode.getChildren(node, "head")).isEmpty()) {
      ASTNode.addChild(node, "head", term);
    } else {
      ASTNode.addChild(node, "tail", term);
    }
  }

  public static Iterable<ASTNode> getTermItems(ASTNode n) {
    return ASTNode.getChildren(getTerms(n), "item");
  }

  /**
   * Lists head values before tail values, which is the same order in which addValue writes them.
   */
  public static Iterable<CategoryParser.CategoryValueASTNode> getCategoryValues(ASTNode n) {
    return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(n, "valueEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(n, "valueEnd"), "tail")));
  }

  /**
   * Builds the structure of name-value pairs, adds it to (node) and returns it
   */
  public static ASTNode addCategorized(ASTNode node, BaseField categoryLiteral, Iterable<String> values) {
    // Names the category by the field's first alias, then hands off to the string overload.
    return addCategorized(node, ((FieldAlias) Sequence.fromIterable(categoryLiteral.getAliases()).first()).getAlias(), values);
  }

  /**
   * Builds the chain item, then categorized, then a head naming the field and an empty valueEnd
   * that addValue fills; an empty values iterable leaves valueEnd with no children.
   */
  public static ASTNode addCategorized(ASTNode node, String fieldAlias, Iterable<String> values) {
    ASTNode categorized = ASTNode.addChild(ASTNode.addChild(node, "item", new ASTNode(SearchRequestParser.TERM_ITEM)), "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
    SearchRequestParser.CategoryHeadASTNode categoryHead = ASTNode.addChild(categorized, "head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD));
    categoryHead.fieldAlias = fieldAlias;
    ASTNode.addChild(categorized, "valueEnd", new ASTNode(CategoryParser.NAMED_ATTRIBUTE_END));
    for (String value : Sequence.fromIterable(values)) {
      addValue(categorized, value);
    }
    return categorized;
  }

  /**
   * Returns added CategoryValueASTNode
   */
  public static CategoryParser.CategoryValueASTNode addValue(ASTNode node, String value) {
    // Expects node to already have a valueEnd child, as addCategorized creates; only the first
    // valueEnd is used.
    ASTNode namedAttributeEnd = ((ASTNode) Sequence.fromIterable(ASTNode.getChildren(node, "valueEnd")).first());
    CategoryParser.CategoryValueASTNode categoryValue;
    if (Sequence.fromIterable(ASTNode.getChildren(namedAttributeEnd, "head")).isEmpty()) {
      categoryValue = ASTNode.addChild(namedAttributeEnd, "head", new CategoryParser.CategoryValueASTNode(CategoryParser.CATEGORY_VALUE));
    } else {
      categoryValue = ASTNode.addChild(namedAttributeEnd, "tail", new CategoryParser.CategoryValueASTNode(CategoryParser.CATEGORY_VALUE));
    }
    // The value is not stored directly on categoryValue; setValue nests it under a leftValue field
    // node.
    setValue(categoryValue, value);
    return categoryValue;
  }


  public static ASTNode addHasFields(ASTNode node, Iterable<String> fields) {
    ASTNode categorized = ASTNode.addChild(ASTNode.addChild(node, "item", new ASTNode(SearchRequestParser.TERM_ITEM)), "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
    SearchRequestParser.CategoryHeadASTNode categoryHead = ASTNode.addChild(categorized, "head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD));
    // The has category is named by the first alias of PredefinedField.HAS, and its fields go under
    // hasEnd instead of valueEnd.
    categoryHead.fieldAlias = ((FieldAlias) Sequence.fromIterable(PredefinedField.HAS.getAliases()).first()).getAlias();
    ASTNode hasEnd = ASTNode.addChild(categorized, "hasEnd", new ASTNode(PredefinedParser.HAS_END));
    PredefinedParser.HasFieldASTNode headField = ASTNode.addChild(hasEnd, "head", new PredefinedParser.HasFieldASTNode(PredefinedParser.HAS_FIELD));
    // The first field is read without a check, so fields should hold at least one entry; it goes
    // to head, and the rest, through skip(1), go to tail.
    addValue(headField, Sequence.fromIterable(fields).first());
    for (String field : Sequence.fromIterable(fields).skip(1)) {
      PredefinedParser.HasFieldASTNode tailField = ASTNode.addChild(hasEnd, "tail", new PredefinedParser.HasFieldASTNode(PredefinedParser.HAS_FIELD));
      addValue(tailField, field);
    }
    return categorized;
  }

  public static ValueParser.ValueASTNode addValue(PredefinedParser.HasFieldASTNode node, String valueId) {
    ValueParser.ValueASTNode value = ASTNode.addChild(node, "value", new ValueParser.ValueASTNode(ValueParser.VALUE));
    value.identifier = valueId;
    // pos is set to true on every field added here; its meaning is decided by the parser classes.
    node.pos = true;
    return value;
  }


  private static void setValue(CategoryParser.CategoryValueASTNode categoryValue, String value) {
    CategoryParser.CategoryFieldASTNode categoryField = ASTNode.addChild(categoryValue, "leftValue", new CategoryParser.CategoryFieldASTNode(CategoryParser.CATEGORY_FIELD));
    // Each value is wrapped as leftValue, then a CategoryFieldASTNode, then a value node carrying
    // the identifier, and the category value is marked with pos true.
    categoryValue.pos = true;
    ASTNode.addChild(categoryField, "value", new ValueParser.ValueASTNode(ValueParser.VALUE)).identifier = value;
  }
}
