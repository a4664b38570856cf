/*
 * Subclasses supply the operations over T (field values, ranges, text, "has" tests, and, or,
 * empty, merge), and this class walks the parse tree and calls them. For each term, executeTerm
 * clears pos and neg, has every item add its parts through put, and then calls merge to turn both
 * maps into one T. execute joins the term results with or. pos and neg are shared instance state,
 * so calls of execute on one executor must not overlap, and merge sees only what the current term
 * put.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.context.ASTNode;

/**
 * Evaluates a parsed search request to a result of type T. The request is an "or" of terms; in a
 * term the values given for one field are or-ed (for a multi-valued field, only within one
 * "field:" item), and the fields, texts and "has" conditions are and-ed by merge(), which also
 * takes away the negative ones. Values with parse errors are left out. With a context project the
 * result is kept to that project.
 */
public abstract class SearchRequestExecutor<T> {
  protected Context context;
  protected Entity me;
  /**
   * Keys group the parts that merge treats as separate conditions: "text" plus the item index,
   * "has:" plus a field id, PredefinedField.ISSUE, a single-valued field, or the item node for a
   * multi-valued field. put joins values under one key with or. Insertion order keeps the parts in
   * query order.
   */
  protected Map<Object, T> pos = new LinkedHashMap<Object, T>();
  protected Map<Object, T> neg = new LinkedHashMap<Object, T>();

  protected SearchRequestExecutor() {
  }

  protected abstract T getContextProject(Entity contextProject);

  protected abstract T hasField(BaseField field);

  protected abstract T getValue(BaseField field, IFilterField value);

  protected abstract T getRangeValue(BaseField field, IFilterField leftValue, IFilterField rightValue);

  protected abstract T filterText(boolean pos, String text);

  protected abstract T and(T left, T right);

  protected abstract T or(T left, T right);

  protected abstract T merge();

  protected abstract T empty();

  /**
   * A null context is replaced with a fresh Context, so this.context is never null below. The
   * first term's result is used as it is, and each later term is joined to it with or.
   */
  public T execute(ASTNode searchRequest, Context context, Entity me) {
    this.context = (context != null ? context : new Context());
    this.me = me;
    T result = null;
    Iterable<ASTNode> terms = ASTUtil.getTerms(searchRequest);
    if (terms != null) {
      for (ASTNode term : terms) {
        T termResult = executeTerm(term);
        result = (result == null ? termResult : or(result, termResult));
      }
    }
    // With no terms, clearing the maps and merging gives whatever merge makes of an empty request.
    // Without the clear, parts left by an earlier execute would leak in.
    if (result == null) {
      pos.clear();
      neg.clear();
      result = merge();
    }
    // The project filter is applied after the terms are joined, so it narrows every term alike.
    if (this.context.getProject() != null) {
      result = and(getContextProject(this.context.getProject()), result);
    }
    return result;
  }

  /**
   * The index makes each item's text key unique: texts in item 0 go under "text0" and texts in
   * item 1 under "text1". Texts in one item are therefore or-ed, and texts in different items are
   * left to merge.
   */
  private T executeTerm(ASTNode term) {
    pos.clear();
    neg.clear();
    int index = 0;
    for (ASTNode item : (Iterable<ASTNode>) ASTNode.getChildren(term, "item")) {
      executeItem(item, index++);
    }
    return merge();
  }

  private void executeItem(ASTNode item, int index) {
    for (ASTNode node : item.children()) {
      // The quoted word is wrapped in quotes again so that filterText receives the phrase form.
      if (node.hasType(TextParser.QUOTED_TEXT)) {
        put(true, "text" + index, filterText(true, "\"" + ((TextParser.QuotedTextASTNode) node).queryWord + "\""));
      } else if (node.hasType(TextParser.NEGATIVE_TEXT)) {
        for (TextParser.QuotedTextASTNode quoted : (Iterable<TextParser.QuotedTextASTNode>) ASTNode.getChildren(node, "quotedText")) {
          // Negative texts still call filterText with true. The negation comes only from storing
          // them in neg, where all quoted parts of the item are or-ed under one key.
          put(false, "text" + index, filterText(true, "\"" + quoted.queryWord + "\""));
        }
      } else if (node.hasType(TextParser.TEXT)) {
        put(true, "text" + index, filterText(true, ((TextParser.TextASTNode) node).queryWord));
      } else if (node.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE) || node.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
        boolean positive = node.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE);
        for (SearchRequestParser.AloneValueASTNode value : (Iterable<SearchRequestParser.AloneValueASTNode>) ASTNode.getChildren(node, "value")) {
          if (value.error != null || value.filterValues == null) {
            continue;
          }
          T found = null;
          BaseField group = null;
          // Every filter value of one alone value is or-ed. The group taken is the last value's
          // group.
          for (IFilterField filterValue : value.filterValues) {
            group = filterValue.getAloneFilterGroup();
            found = orNullable(found, getValue(group, filterValue));
          }
          // An empty filterValues list leaves group null, and nothing is put.
          if (group != null) {
            // A missing result becomes empty(), so the key still exists for merge.
            put(positive, (group.isMultivalue() ? item : group), (found != null ? found : empty()));
          }
        }
      } else if (node.hasType(SearchRequestParser.ISSUE)) {
        IFilterField issueValue = ((SearchRequestParser.IssueASTNode) node).issueValue;
        if (issueValue != null) {
          T found = getValue(PredefinedField.ISSUE, issueValue);
          put(true, PredefinedField.ISSUE, (found != null ? found : empty()));
        }
      } else if (node.hasType(SearchRequestParser.CATEGORIZED)) {
        executeCategorized(node, item);
      }
    }
  }

  private void executeCategorized(ASTNode categorized, ASTNode item) {
    // Each "has" test goes under "has:" plus the field's unique id, so a repeated test of the same
    // field is or-ed. Its own pos flag picks the map.
    for (ASTNode hasEnd : (Iterable<ASTNode>) ASTNode.getChildren(categorized, "hasEnd")) {
      for (ASTNode child : hasEnd.children()) {
        if (child instanceof PredefinedParser.HasFieldASTNode) {
          PredefinedParser.HasFieldASTNode hasField = (PredefinedParser.HasFieldASTNode) child;
          if (hasField.field != null && hasField.error == null) {
            T found = hasField(hasField.field);
            put(hasField.pos, "has:" + hasField.field.getUniqueId(), (found != null ? found : empty()));
          }
        }
      }
    }
    for (CategoryParser.CategoryValueASTNode categoryValue : ASTUtil.getCategoryValues(categorized)) {
      CategoryParser.CategoryFieldASTNode left = (CategoryParser.CategoryFieldASTNode) first(ASTNode.getChildren(categoryValue, "leftValue"));
      if (left == null || left.error != null || left.field == null || left.fieldValues == null) {
        continue;
      }
      // Only the first right value is used. For left values [a1, a2] and right end b, found is
      // or(getRangeValue(a1, b), getRangeValue(a2, b)).
      CategoryParser.CategoryFieldASTNode right = (CategoryParser.CategoryFieldASTNode) first(ASTNode.getChildren(ASTNode.getChildren(categoryValue, "rangeEnd"), "rightValue"));
      T found = null;
      if (right != null) {
        // A bad or empty right end drops the whole category value, including its left part.
        if (right.error != null || right.fieldValues == null || right.fieldValues.isEmpty()) {
          continue;
        }
        for (IFilterField leftValue : left.fieldValues) {
          found = orNullable(found, getRangeValue(left.field, leftValue, right.fieldValues.get(0)));
        }
      } else {
        for (IFilterField value : left.fieldValues) {
          found = orNullable(found, getValue(left.field, value));
        }
      }
      // Keying by the item for a multi-valued field keeps its separate "field:" items apart.
      // Otherwise values for the same field from any item are or-ed.
      put(categoryValue.pos, (left.field.isMultivalue() ? item : left.field), (found != null ? found : empty()));
    }
  }

  /**
   * Returns the first element, or null when the iterable is empty.
   */
  private static Object first(Iterable items) {
    for (Object item : items) {
      return item;
    }
    return null;
  }

  /**
   * null counts as absent: with one null the other side is returned unchanged, and with both null
   * the result is null.
   */
  private T orNullable(T left, T right) {
    if (left == null) {
      return right;
    }
    return (right == null ? left : or(left, right));
  }

  /**
   * The sign picks the map. A second value for a key is or-ed with the first, and a first value is
   * stored as it is.
   */
  private void put(boolean positive, Object key, T value) {
    Map<Object, T> map = (positive ? pos : neg);
    T existing = map.get(key);
    map.put(key, (existing == null ? value : or(existing, value)));
  }
}
