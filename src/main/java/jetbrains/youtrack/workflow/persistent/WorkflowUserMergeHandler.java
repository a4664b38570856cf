/*
 * When one user account is merged into another, every workflow whose updatedBy link points to the
 * old user is pointed at the surviving user instead.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class WorkflowUserMergeHandler implements UserMergeHandler {

  public WorkflowUserMergeHandler() {
  }

  public void handle(Entity fromUser, final Entity intoUser) {
    Iterable<Entity> workflows = QueryOperations.query(null, "Workflow", new LinkEqual("updatedBy", fromUser));
    Sequence.fromIterable(workflows).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Only the updatedBy link moves; other links from these workflows to fromUser stay as they
        // are.
        DirectedAssociationSemantics.setToOne(it, "updatedBy", intoUser);
      }
    });
  }
}
