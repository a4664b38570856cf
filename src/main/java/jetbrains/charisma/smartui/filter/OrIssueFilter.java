/*
 * Combines PairIssueFilter operands with OR over issues. getUnsecured unions the operands'
 * results, containsUnsecured ORs their membership tests, and append joins their text with " OR ".
 * With no operands, or when an operand puts no restriction on its result, every issue is matched,
 * limited to the context project when one is set.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class OrIssueFilter extends AbstractFilter<Entity> {
  private List<TextNode> orNodes;
  protected List<PairIssueFilter> operands = ListSequence.fromList(new ArrayList<PairIssueFilter>());


  public void addOperand(PairIssueFilter op) {
    ListSequence.fromList(operands).addElement(op);
  }

  public List<PairIssueFilter> getOperands() {
    return operands;
  }

  @Override
  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    // Null means no operand has been seen yet, or an operand matches every issue. Operand results are unioned left to right.
    Iterable<Entity> res = null;
    for (PairIssueFilter op : ListSequence.fromList(operands)) {
      Iterable<Entity> opRes = op.getUnsecured(context, me);
      // An operand that returns null matches every issue, so the union would be everything; the
      // loop stops early and falls through to the all-issues query.
      if (opRes == null) {
        res = null;
        break;
      }
      if (res == null) {
        res = opRes;
      } else {
        res = QueryOperations.union(res, opRes);
      }
    }
    if (res == null) {
      // Scopes the fallback to issues linked to the context project, or to all issues when there
      // is no project.
      res = !EntityOperations.equals(context.getProject(), null) ? QueryOperations.query(null, "Issue", new LinkEqual("project", context.getProject())) : QueryOperations.queryGetAll("Issue");
    }
    return res;
  }

  @Override
  public boolean containsUnsecured(Entity issue, Context context, Entity me) {
    boolean res = false;
    // With no operands an issue matches when no project is set or when its project equals the
    // context project.
    if (ListSequence.fromList(operands).isNotEmpty()) {
      for (PairIssueFilter op : ListSequence.fromList(operands)) {
        if (op != null) {
          // Once res is true, later operands are no longer evaluated because of short-circuit OR.
          res = res || op.containsUnsecured(issue, context, me);
        }
      }
    } else {
      res = EntityOperations.equals(context.getProject(), null) || EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), context.getProject());
    }
    return res;
  }

  @Override
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    // Pre-order walk: the visitor sees this filter before any of its operands.
    visitor.invoke(this);
    for (PairIssueFilter o : ListSequence.fromList(operands)) {
      o.traverse(visitor);
    }
  }

  @Override
  public void append(StringBuilder builder) {
    if (ListSequence.fromList(operands).isNotEmpty()) {
      boolean first = true;
      for (PairIssueFilter o : ListSequence.fromList(operands)) {
        if (first) {
          first = false;
        } else {
          builder.append(" OR ");
        }
        o.append(builder);
      }
    } else {
      // An empty OR renders as "all issues", matching how getUnsecured treats it.
      builder.append("all issues");
    }
  }
}
