/*
 * After the service locator has finished initializing, two entity listeners are registered with
 * the events multiplexer: one for Workflow entities and one for WorkflowRule entities. Each writes
 * a readable line to the security log when such an entity is created, changed or removed. The
 * update handlers pass the old snapshot to hasChanges, so only the fields checked there produce
 * log lines. Rule messages also list the rule's attached projects, which getProjectsString
 * formats.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

public class WorkflowAuditServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Workflow", new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        // The autoAttach flag only inserts a word into the message, e.g. "New autoAttached
        // workflow [Tasks] created" versus "New workflow [Tasks] created".
        SecurityLog.info("New" + (PrimitiveAssociationSemantics.get(added, "autoAttach", Boolean.class, null) ? " autoAttached" : "") + " workflow [" + PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] created");
      }

      public void updatedSync(Entity old, Entity current) {
        // For workflows only renames are logged. The name is read from the old entity for the
        // previous value and from the current one for the new value. The updatedBy entity is
        // appended through string concatenation.
        if (EntityOperations.hasChanges(((TransientEntity) old), "name")) {
          SecurityLog.info("Workflow [" + PrimitiveAssociationSemantics.get(old, "name", String.class, null) + "]  renamed to [" + PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] by " + AssociationSemantics.getToOne(current, "updatedBy"));
        }
      }

      public void removedSyncBeforeFlush(Entity removed) {
        SecurityLog.info("Workflow [" + PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "] removed");
      }

    });

    EventsMultiplexer.getInstance().addListener("WorkflowRule", new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        SecurityLog.info("Workflow rule [" + PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] created. Attached to projects: " + getProjectsString(added));
      }

      public void updatedSync(Entity old, Entity current) {
        // The three checks are independent, so one update that touches name, projects and script
        // writes three separate lines.
        if (EntityOperations.hasChanges(((TransientEntity) old), "name")) {
          SecurityLog.info("Workflow rule [" + PrimitiveAssociationSemantics.get(old, "name", String.class, null) + "] renamed to [" + PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "]");
        }
        if (EntityOperations.hasChanges(((TransientEntity) old), "projects")) {
          // The whole current project list is logged, not only the projects added or removed.
          SecurityLog.info("Workflow rule [" + PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] attached to projects: " + getProjectsString(current));
        }
        if (EntityOperations.hasChanges(((TransientEntity) old), "script")) {
          SecurityLog.info("Workflow rule [" + PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] script updated");
        }
      }

      public void removedSyncBeforeFlush(Entity removed) {
        SecurityLog.info("Workflow rule [" + PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "] removed");
        // The base adapter's handler still runs after the log line is written.
        super.removedSyncBeforeFlush(removed);
      }


      // Returns "<no projects>" when the rule has no projects. Otherwise it returns the names in
      // brackets, e.g. "[Alpha, Beta]", and a project without a name appears as "<undefined>". The
      // projects link is read twice, once for the emptiness test and once for the join.
      public String getProjectsString(Entity rule) {
        if (Sequence.fromIterable((((Iterable<Entity>) new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(rule, "projects"))))).isEmpty()) {
          return "<no projects>";
        }
        StringBuilder buider = new StringBuilder("[").append(IterableUtils.join(Sequence.fromIterable((((Iterable<Entity>) new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(rule, "projects"))))).<String>select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
          }
        }), ", ")).append("]");
        return buider.toString();
      }

    });

  }

}
