/*
 * ANDs a text search filter with an issue-properties filter, skipping whichever half is empty.
 * Each method dereferences both constructor arguments, so neither may be null.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class PairIssueFilter extends AbstractFilter<Entity> {
  private TextSearchFilter textSearchFilter;
  private IssuePropertiesFilter issuePropertiesFilter;

  public PairIssueFilter(TextSearchFilter textSearchFilter, IssuePropertiesFilter issuePropertiesFilter) {
    this.textSearchFilter = textSearchFilter;
    this.issuePropertiesFilter = issuePropertiesFilter;
  }

  public void setNextOrNode(TextNode nextOrNode) {
    // Only the properties half receives the following OR node.
    issuePropertiesFilter.setNextOrNode(nextOrNode);
  }

  @Override
  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    // Null stands for "no restriction"; when both halves are empty the method returns null, which
    // OrIssueFilter turns into all issues.
    Iterable<Entity> r1 = null;
    if (!textSearchFilter.isEmpty()) {
      r1 = textSearchFilter.getUnsecured(context, me);
    }
    Iterable<Entity> r2 = null;
    if (!issuePropertiesFilter.isEmpty()) {
      r2 = issuePropertiesFilter.getUnsecured(context, me);
    }
    if (r1 == null) {
      return r2;
    }
    if (r2 == null) {
      return r1;
    }
    // Both halves restrict the issues, so the result is their intersection.
    return QueryOperations.intersect(r1, r2);
  }

  @Override
  public boolean containsUnsecured(Entity issue, Context context, Entity me) {
    // Starts as true so that an issue passes when both halves are empty.
    boolean res = true;
    if (!textSearchFilter.isEmpty()) {
      res = res && textSearchFilter.containsUnsecured(issue, context, me);
    }
    if (!issuePropertiesFilter.isEmpty()) {
      res = res && issuePropertiesFilter.containsUnsecured(issue, context, me);
    }
    return res;
  }

  @Override
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    visitor.invoke(this);
    textSearchFilter.traverse(visitor);
    issuePropertiesFilter.traverse(visitor);
  }

  @Override
  public void append(StringBuilder builder) {
    // Properties text comes first, then the text search, with " AND " only when both halves are
    // non-empty.
    if (!issuePropertiesFilter.isEmpty()) {
      issuePropertiesFilter.append(builder);
    }
    if (!textSearchFilter.isEmpty() && !issuePropertiesFilter.isEmpty()) {
      builder.append(" AND ");
    }
    if (!textSearchFilter.isEmpty()) {
      textSearchFilter.append(builder);
    }
  }

  public TextSearchFilter getTextSearchFilter() {
    return textSearchFilter;
  }

  public IssuePropertiesFilter getIssuePropertiesFilter() {
    return issuePropertiesFilter;
  }
}
