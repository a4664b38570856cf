/*
 * Collects into a caller's set the filter values that a parsed query searches for in one given
 * field. It visits every item of every term and chooses by item type. It takes alone values whose
 * alone group maps them to the field, positive values from categorized items whose head names the
 * field, and the issue value when the field is ISSUE. Negative alone values add nothing. The set
 * is filled in place and nothing is returned.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

public class SearchedValuesAnalyzer {
  public SearchedValuesAnalyzer() {
  }

  public static void collectSearchedValues(ASTNode node, final BaseField field, final Set<IFilterField> searchedValues) {
    // A null AST leaves the set untouched.
    if (node != null) {
      Sequence.fromIterable(ASTUtil.getTermItems(node)).visitAll(new IVisitor<ASTNode>() {
        public void visit(ASTNode it) {
          SearchedValuesAnalyzer.collectSearchedValuesFromTermItem(it, field, searchedValues);
        }
      });
    }
  }

  private static void collectSearchedValuesFromTermItem(ASTNode termItem, final BaseField field, final Set<IFilterField> searchValues) {
    ASTNode node = Sequence.fromIterable(termItem.children()).first();
    if (node.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
      ASTNode pa = node;
      // A bare value can carry several filter values; only those whose alone-filter group lists
      // this field's unique id for them are kept.
      SetSequence.fromSet(searchValues).addSequence(Sequence.fromIterable(((SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(pa, "value")).first()).filterValues).where(new IWhereFilter<IFilterField>() {
        public boolean accept(IFilterField it) {
          return Sequence.fromIterable(it.getAloneFilterGroup().getIdsForFieldValue(it)).contains(field.getUniqueId());
        }
      }));
    } else if (node.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
      ASTNode na = node;
    } else if (node.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode cat = node;
      SearchRequestParser.CategoryHeadASTNode categoryHead = (SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(cat, "head")).first();
      // Category values are read only when the head's field list includes the given field.
      if (Sequence.fromIterable(categoryHead.fields).isNotEmpty() && Sequence.fromIterable(categoryHead.fields).contains(field)) {
        Sequence.fromIterable(ASTUtil.getCategoryValues(cat)).visitAll(new IVisitor<CategoryParser.CategoryValueASTNode>() {
          public void visit(CategoryParser.CategoryValueASTNode it) {
            SearchedValuesAnalyzer.collectSearchedValuesFromCategoryValue(it, field, searchValues);
          }
        });
      }
    } else if (node.hasType(SearchRequestParser.ISSUE)) {
      SearchRequestParser.IssueASTNode i = (SearchRequestParser.IssueASTNode) node;
      if (PredefinedField.ISSUE.equals(field)) {
        // Issue items contribute their issueValue only when the field asked about is ISSUE.
        SetSequence.fromSet(searchValues).addElement(i.issueValue);
      }
    }
  }

  private static void collectSearchedValuesFromCategoryValue(CategoryParser.CategoryValueASTNode categoryValue, BaseField field, Set<IFilterField> searchValues) {
    // Negated category values (pos false) are skipped, so a "-x" value never counts as searched.
    if (categoryValue.pos) {
      // Both ends of a range contribute: the left value, and the right value when rangeEnd exists,
      // so "1 .. 5" adds the values of both 1 and 5.
      for (CategoryParser.CategoryFieldASTNode categoryField : (Iterable<CategoryParser.CategoryFieldASTNode>) Sequence.fromIterable(ASTNode.getChildren(categoryValue, "leftValue")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categoryValue, "rangeEnd"), "rightValue")))) {
        // When a head names several fields, only the sides resolved to this field are taken.
        if (eq(categoryField.field, field)) {
          SetSequence.fromSet(searchValues).addSequence(ListSequence.fromList(categoryField.fieldValues));
        }
      }
    }
  }

  private static boolean eq(Object a, Object b) {
    // Null-tolerant equality: two nulls are equal, while a null and a non-null are not.
    return (a != null ? a.equals(b) : a == b);
  }
}
