/*
 * Narrows each term of a parsed search request so it only matches the given set of values for
 * every field in the map, then renders the surviving terms as a new request string. conjunct
 * copies each term and passes it to conjunctForTerm, which runs the per-field conjunct on the copy
 * and edits it in place. For each field, the positive nodes (non-range category values, bare
 * values, issue nodes) and the negative nodes are collected. Values are then added, kept or
 * deleted so the term matches the required set. A term that cannot match any required value is
 * dropped. The two static matchers are shared, stateless functions that where uses to decide which
 * field a node belongs to.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

public class ConjunctUtil {
  /**
   * Maps a category value to a one-element sequence with the unique id of the field on its first
   * "leftValue" child, or a null element when that field is null.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Iterable<String>, ? super CategoryParser.CategoryValueASTNode> CATEGORY_VALUE_MATCHER = new _FunctionTypes._return_P1_E0<Iterable<String>, CategoryParser.CategoryValueASTNode>() {
    public Iterable<String> invoke(CategoryParser.CategoryValueASTNode value) {
      BaseField field = ((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(value, "leftValue")).first()).field;
      return Sequence.singleton(field != null ? field.getUniqueId() : null);
    }
  };

  /**
   * A bare value may resolve to several filter fields, so this yields every id reported by each
   * field's alone filter group; where keeps the node only if all of these ids agree.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Iterable<String>, ? super SearchRequestParser.AloneValueASTNode> ALONE_VALUE_MATCHER = new _FunctionTypes._return_P1_E0<ISequence<String>, SearchRequestParser.AloneValueASTNode>() {
    public ISequence<String> invoke(SearchRequestParser.AloneValueASTNode value) {
      return Sequence.fromIterable(value.filterValues).translate(new ITranslator2<IFilterField, String>() {
        public Iterable<String> translate(IFilterField it) {
          return it.getAloneFilterGroup().getIdsForFieldValue(it);
        }
      });
    }
  };

  public ConjunctUtil() {
  }

  /**
   * Returns null when no term survives, which includes a node with no terms. Each term is copied
   * before narrowing because conjunctForTerm edits the tree it is given, and a rejected term's
   * copy is simply not added.
   */
  public static String conjunct(ASTNode node, Map<BaseField, Set<IFilterField>> values) {
    List<ASTNode> terms = ListSequence.fromList(new ArrayList<ASTNode>());

    for (ASTNode term : Sequence.fromIterable(ASTUtil.getTerms(node))) {
      ASTNode clonedTerm = term.copy();
      if (conjunctForTerm(clonedTerm, values)) {
        ListSequence.fromList(terms).addElement(clonedTerm);
      }
    }
    if (ListSequence.fromList(terms).isNotEmpty()) {
      // Surviving terms are put into a fresh SEARCH_REQUEST node so that only they are rendered.
      ASTNode searchRequest = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
      for (ASTNode term : ListSequence.fromList(terms)) {
        ASTUtil.addTerm(searchRequest, term);
      }
      return RenderingUtil.print(searchRequest);
    }
    return null;
  }

  /**
   * Stops at the first field that makes the term unsatisfiable. Earlier fields may already have
   * edited the copy, but conjunct then discards it. An empty map leaves the term unchanged and
   * keeps it.
   */
  private static boolean conjunctForTerm(ASTNode node, final Map<BaseField, Set<IFilterField>> values) {
    for (final BaseField field : SetSequence.fromSet(MapSequence.fromMap(values).keySet())) {
      if (!(conjunct(node, field, MapSequence.fromMap(values).get(field)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Example: the term is "State: Open, Fixed" and the required set is {Fixed, Verified}, so pos
   * gives {Open, Fixed} and neg is empty. keepValues is ({Open, Fixed} ∩ {Fixed, Verified}) minus
   * {}, which is {Fixed}. The Open node shares nothing with keepValues, so it is detached and the
   * term becomes "State: Fixed". Returns false only when none of the required values can hold.
   */
  private static boolean conjunct(ASTNode node, final BaseField field, Iterable<IFilterField> filterFields) {
    // Categorized items whose head lists this field. The result is copied to a list because later
    // steps delete nodes from the tree that this sequence was read from.
    Iterable<ASTNode> existingCategories = Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(node, "item"), "categorized")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(it, "head")).first()).fields).contains(field);
      }
    }).toListSequence();

    // Positive evidence: non-range positive category values for the field, bare values that
    // resolve only to this field, and issue nodes when the field is ISSUE.
    List<ASTNode> pos = ListSequence.fromList(new ArrayList<ASTNode>());
    ListSequence.fromList(pos).addSequence(Sequence.fromIterable(existingCategories).translate(new ITranslator2<ASTNode, CategoryParser.CategoryValueASTNode>() {
      public Iterable<CategoryParser.CategoryValueASTNode> translate(ASTNode it) {
        return getValueNodes(it, field, true);
      }
    }));
    ListSequence.fromList(pos).addSequence(Sequence.fromIterable(getPositiveAloneValueNodes(node, field)));
    ListSequence.fromList(pos).addSequence(Sequence.fromIterable(getIssueNodes(node, field)));

    // Negative evidence: negated category values and negated bare values. No issue nodes are
    // gathered on this side.
    List<ASTNode> neg = ListSequence.fromList(new ArrayList<ASTNode>());
    ListSequence.fromList(neg).addSequence(Sequence.fromIterable(existingCategories).translate(new ITranslator2<ASTNode, CategoryParser.CategoryValueASTNode>() {
      public Iterable<CategoryParser.CategoryValueASTNode> translate(ASTNode it) {
        return getValueNodes(it, field, false);
      }
    }));
    ListSequence.fromList(neg).addSequence(Sequence.fromIterable(getNegativeAloneValueNodes(node, field)));

    // The term says nothing about the field, so every required value is appended and no existing
    // node needs removing.
    if (ListSequence.fromList(pos).isEmpty() && ListSequence.fromList(neg).isEmpty()) {
      addNodes(node, field, existingCategories, filterFields);
      return true;
    } else if (ListSequence.fromList(pos).isEmpty()) {
      // Only exclusions are present, so every required value that is not excluded is written.
      // Example: "-State: Open" with required set {Open} leaves nothing, and the term cannot
      // match.
      Iterable<IFilterField> addValues = Sequence.fromIterable(filterFields).subtract(Sequence.fromIterable(asFields(neg, field)));
      if (Sequence.fromIterable(addValues).isEmpty()) {
        return false;
      }
      addNodes(node, field, existingCategories, addValues);
    } else {
      // Values that the term already asks for and that are required, minus those it excludes. The
      // HashSet drops duplicates.
      final Iterable<IFilterField> keepValues = SetSequence.fromSetWithValues(new HashSet(), Sequence.fromIterable(asFields(pos, field)).intersect(Sequence.fromIterable(filterFields)).subtract(Sequence.fromIterable(asFields(neg, field))));
      if (Sequence.fromIterable(keepValues).isEmpty()) {
        return false;
      }
      Iterable<IFilterField> newValues = Sequence.fromIterable(keepValues).subtract(Sequence.fromIterable(asFields(pos, field)));
      if (Sequence.fromIterable(newValues).isNotEmpty()) {
        addNodes(node, field, existingCategories, newValues);
      }
      // Removes each positive node none of whose values survive in keepValues.
      detach(ListSequence.fromList(pos).where(new IWhereFilter<ASTNode>() {
        public boolean accept(ASTNode it) {
          return Sequence.fromIterable(keepValues).intersect(Sequence.fromIterable(asFields(it, field))).isEmpty();
        }
      }));
    }
    // The values written above were computed with the negated ones subtracted, so the negative
    // nodes for this field are deleted.
    detach(neg);
    // Deleting values can leave a category for this field empty; detach then removes that
    // category's enclosing item.
    detach(Sequence.fromIterable(existingCategories).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTUtil.getCategoryValues(it)).isEmpty();
      }
    }));
    return true;
  }

  /**
   * Values go into the last category already present for the field, or into a new categorized item
   * when there is none. Each value is added by its name.
   */
  private static void addNodes(ASTNode node, BaseField field, Iterable<ASTNode> existingCategories, Iterable<IFilterField> newValues) {
    ASTNode categorized = Sequence.fromIterable(existingCategories).last();

    if (categorized == null) {
      categorized = ASTUtil.addCategorized(node, field, null);
    }
    for (IFilterField newValue : Sequence.fromIterable(newValues)) {
      ASTUtil.addValue(categorized, newValue.getName());
    }
  }

  /**
   * Category values of the given polarity that are not ranges (no rightValue under rangeEnd),
   * narrowed to those whose own field is this field.
   */
  private static Iterable<CategoryParser.CategoryValueASTNode> getValueNodes(ASTNode node, final BaseField field, final boolean pos) {
    return where(Sequence.fromIterable(ASTUtil.getCategoryValues(node)).where(new IWhereFilter<CategoryParser.CategoryValueASTNode>() {
      public boolean accept(CategoryParser.CategoryValueASTNode it) {
        return it.pos == pos && Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "rangeEnd"), "rightValue")).isEmpty();
      }
    }), field, CATEGORY_VALUE_MATCHER);
  }

  /**
   * Issue nodes count only for the predefined ISSUE field; for any other field the result is null.
   */
  private static Iterable<SearchRequestParser.IssueASTNode> getIssueNodes(ASTNode node, final BaseField field) {
    Iterable<SearchRequestParser.IssueASTNode> issues = null;
    if (PredefinedField.ISSUE.equals(field)) {
      issues = ASTNode.getChildren(ASTNode.getChildren(node, "item"), "issue");
    }
    return issues;
  }

  /**
   * Bare values under positiveAlone items that resolve solely to this field.
   */
  private static Iterable<SearchRequestParser.AloneValueASTNode> getPositiveAloneValueNodes(ASTNode node, BaseField field) {
    return where(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(node, "item"), "positiveAlone"), "value"), field, ALONE_VALUE_MATCHER);
  }

  /**
   * Same as above for negativeAlone items.
   */
  private static Iterable<SearchRequestParser.AloneValueASTNode> getNegativeAloneValueNodes(ASTNode node, BaseField field) {
    return where(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(node, "item"), "negativeAlone"), "value"), field, ALONE_VALUE_MATCHER);
  }

  /**
   * Keeps an element when every id from getFieldIds is equal and that id equals the field's id.
   * Ids [a, a] with field a pass; [a, b] fail at the second id. An empty sequence leaves theOnlyId
   * null, so it passes only when the field's id is null.
   */
  private static <T> Iterable<T> where(Iterable<T> source, BaseField field, final _FunctionTypes._return_P1_E0<? extends Iterable<String>, ? super T> getFieldIds) {
    final String fieldId = field.getUniqueId();
    return Sequence.fromIterable(source).where(new IWhereFilter<T>() {
      public boolean accept(T it) {
        String theOnlyId = null;
        for (String valueFieldId : Sequence.fromIterable(getFieldIds.invoke(it))) {
          if (theOnlyId == null) {
            theOnlyId = valueFieldId;
          } else if (notEqualsValueId(theOnlyId, valueFieldId)) {
            return false;
          }
        }
        return equalsFieldId(theOnlyId, fieldId);
      }
    });
  }

  /**
   * Flattens the filter fields of every node into one sequence.
   */
  private static Iterable<IFilterField> asFields(Iterable<ASTNode> nodes, final BaseField field) {
    return Sequence.fromIterable(nodes).translate(new ITranslator2<ASTNode, IFilterField>() {
      public Iterable<IFilterField> translate(ASTNode it) {
        return asFields(it, field);
      }
    });
  }

  /**
   * A category value yields its field values only when its field equals the given one, and null
   * otherwise. A bare value yields all its filter values, and an issue yields its single issue
   * value. Other node types give null.
   */
  private static Iterable<IFilterField> asFields(ASTNode node, BaseField field) {
    ASTNode current = node;

    if (current.hasType(CategoryParser.CATEGORY_VALUE)) {
      CategoryParser.CategoryValueASTNode categoryValue = (CategoryParser.CategoryValueASTNode) current;
      CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(categoryValue, "leftValue")).first();
      return (equalsCategoryField(categoryField.field, field) ? categoryField.fieldValues : null);
    } else if (current.hasType(SearchRequestParser.ALONE_VALUE)) {
      SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) current;
      return aloneValue.filterValues;
    } else if (current.hasType(SearchRequestParser.ISSUE)) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) current;
      return Sequence.singleton(issue.issueValue);
    }
    ASTNode any = current;
    return null;
  }

  /**
   * Takes a snapshot list first, because deleting nodes changes the tree that a lazy sequence
   * would still be reading.
   */
  private static <T extends ASTNode> void detach(Iterable<T> nodes) {
    for (T node : Sequence.fromIterable(nodes).toListSequence()) {
      ASTNode current = node;

      if (current.hasType(CategoryParser.CATEGORY_VALUE)) {
        CategoryParser.CategoryValueASTNode categoryValue = (CategoryParser.CategoryValueASTNode) current;
        ASTNode.delete(categoryValue);
      } else if (current.hasType(SearchRequestParser.ALONE_VALUE)) {
        SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) current;
        // The value sits under a positiveAlone or negativeAlone node inside an item, so the whole
        // item is deleted.
        ASTNode termItem = ASTNode.getParent(ASTNode.getParent(aloneValue));
        ASTNode.delete(termItem);
      } else if (current.hasType(SearchRequestParser.ISSUE)) {
        SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) current;
        ASTNode.delete(ASTNode.getParent(issue));
      } else if (current.hasType(SearchRequestParser.CATEGORIZED)) {
        ASTNode categorized = current;
        ASTNode.delete(ASTNode.getParent(categorized));
      }
    }
  }

  /**
   * Null-safe inequality: two nulls count as equal.
   */
  private static boolean notEqualsValueId(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  /**
   * Null-safe equality: two nulls count as equal.
   */
  private static boolean equalsFieldId(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalsCategoryField(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
