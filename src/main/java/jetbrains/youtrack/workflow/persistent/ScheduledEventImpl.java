/*
 * Persistent class for ScheduledEvent entities. run registers this instance under the
 * "ScheduledEvent" type. The static constructor looks up that registered instance and creates an
 * entity linked to an issue, with a time and an event name. ScheduledEventsQueue.add calls it when
 * the issue has no event of that name yet.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ScheduledEventImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ScheduledEvent";

  /*--Constructors--*/
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity issue, Long time, String event, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "issue", issue);
    PrimitiveAssociationSemantics.set(entity, "time", time);
    PrimitiveAssociationSemantics.set(entity, "event", event, String.class);
    return entity;
  }

  static Entity constructor(Entity issue, Long time, String event) {
    // Relies on the instance registered by run, so run must have executed before any event is
    // created.
    return ((ScheduledEventImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, time, event, __ENTITY_TYPE__);
  }

}
