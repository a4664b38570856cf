/*
 * When a project entity is added, before constraints are checked, every Workflow whose autoAttach
 * property is true is attached to the new project through WorkflowImpl.attach, one call per
 * matching workflow.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectListener extends EntityAdapter<Entity> {

  @Override
  public void addedSyncBeforeConstraints(final Entity added) {
    Sequence.fromIterable(QueryOperations.query(null, "Workflow", new PropertyEqual("autoAttach", true))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).attach(added, it);
      }
    });
  }

}
