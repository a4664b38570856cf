/*
 * Wraps an OrIssueFilter and delegates issue queries and membership tests to it, adding the sort
 * categories and parse errors collected while parsing a search request. Each sort category is
 * stored as a pair of a prefix node and a category node. append renders the operand in brackets
 * followed by the sort names, and traverse visits this filter before its operand.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public class SortIssueFilter extends AbstractFilter<Entity> {
  private OrIssueFilter operand;
  private List<ParseTreeNode> nodes;
  /**
   * parseErrors stays null until the first addParseError, so getParseErrors returns null when
   * there are none.
   */
  private List<ParseError> parseErrors = null;
  /**
   * sortCategories stays null until the first addSortCategory.
   */
  private List<SortIssueFilter.SortNodePair> sortCategories;

  public SortIssueFilter(OrIssueFilter orOperationFilter) {
    operand = orOperationFilter;
  }

  public void addSortCategory(CategoryNode categoryNode, TextNode commaNode, CategoryNode sortCategoryNode) {
    if (sortCategories == null) {
      sortCategories = ListSequence.fromList(new ArrayList<SortIssueFilter.SortNodePair>());
    }
    // The comma node is the prefix when one is given; otherwise the category node itself is.
    ParseTreeNode prefix = (commaNode != null ? commaNode : categoryNode);
    ListSequence.fromList(sortCategories).addElement(new SortIssueFilter.SortNodePair(prefix, sortCategoryNode));
  }

  public Iterable<BaseField> getSortCategories() {
    // Maps each pair to its category node's field, in insertion order.
    return ListSequence.fromList(sortCategories).select(new ISelector<SortIssueFilter.SortNodePair, BaseField>() {
      public BaseField select(SortIssueFilter.SortNodePair it) {
        return it.sortCategory().getCategory();
      }
    });
  }

  /**
   * The list is created empty on first call, and the same list is returned afterwards, so callers
   * can add nodes to it.
   */
  public List<ParseTreeNode> getNodes() {
    if (nodes == null) {
      nodes = ListSequence.fromList(new LinkedList());
    }
    return nodes;
  }

  @Override
  public Iterable<Entity> getUnsecured(Context context, Entity following) {
    return operand.getUnsecured(context, following);
  }

  @Override
  public boolean containsUnsecured(Entity issue, Context context, Entity following) {
    return operand.containsUnsecured(issue, context, following);
  }

  @Override
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    // The visitor sees this filter before anything inside the operand.
    visitor.invoke(this);
    operand.traverse(visitor);
  }

  public List<ParseError> getParseErrors() {
    return parseErrors;
  }

  public void addParseError(ParseError parseError) {
    if (parseErrors == null) {
      parseErrors = ListSequence.fromList(new ArrayList<ParseError>());
    }
    ListSequence.fromList(parseErrors).addElement(parseError);
  }

  @Override
  public void append(StringBuilder builder) {
    // With two categories whose sort names are a and b, the output is "[<operand>] sort by a, b";
    // with none, only the operand's text.
    if (ListSequence.fromList(sortCategories).isNotEmpty()) {
      builder.append("[");
      operand.append(builder);
      builder.append("] sort by ");
      boolean first = true;
      for (SortIssueFilter.SortNodePair s : ListSequence.fromList(sortCategories)) {
        if (first) {
          first = false;
        } else
        {
          builder.append(", ");
        }
        builder.append(s.sortCategory().getCategory().getSortName());
      }
    } else
    {
      operand.append(builder);
    }
  }

  public OrIssueFilter getOperand() {
    return operand;
  }

  /**
   * A two-element tuple holding the prefix at index 0 and the category node at index 1; the
   * one-argument forms set through _0 and _1 and return their result.
   */
  public static class SortNodePair extends MultiTuple._2<ParseTreeNode, CategoryNode> {
    public SortNodePair() {
      super();
    }

    public SortNodePair(ParseTreeNode prefix, CategoryNode sortCategory) {
      super(prefix, sortCategory);
    }

    public ParseTreeNode prefix(ParseTreeNode value) {
      return super._0(value);
    }

    public CategoryNode sortCategory(CategoryNode value) {
      return super._1(value);
    }

    public ParseTreeNode prefix() {
      return super._0();
    }

    public CategoryNode sortCategory() {
      return super._1();
    }

    public SortIssueFilter.SortNodePair assignFrom(Tuples._2<ParseTreeNode, CategoryNode> from) {
      return (SortIssueFilter.SortNodePair) super.assign(from);
    }
  }
}
