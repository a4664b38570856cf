/*
 * Defines the "Activity" entity that links an issue, a responsible user and an activity type. The
 * static constructor looks up the instance that run registers and delegates to _constructor. That
 * method fills every field of a new activity: its owner links, its type, a NORMAL state, the
 * creation time and the caller's expiration.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ActivityImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "Activity";

  public ActivityImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The issue takes the activity through an aggregation, while the responsible user gets a plain
   * undirected link, so both sides of each relation see the activity. The state always starts as
   * NORMAL. The expiration is stored exactly as passed, with no check against the creation time.
   */
  protected Entity _constructor(Entity issue, Entity responsible, Entity type, Long expiration, String __entityType__) {
    // Register activity
    Entity result = super._constructor(__entityType__);
    // Assign issue and responsible
    AggregationAssociationSemantics.setManyToOne(issue, "activities", "issue", result);
    UndirectedAssociationSemantics.setManyToOne(responsible, "activities", "responsible", result);
    // Set activity type
    DirectedAssociationSemantics.setToOne(result, "type", type);
    // Set state
    DirectedAssociationSemantics.setToOne(result, "state", ActivityStateImpl.NORMAL.get());
    // Set creation time
    PrimitiveAssociationSemantics.set(result, "created", Long.valueOf(System.currentTimeMillis()));
    // Set expiration
    PrimitiveAssociationSemantics.set(result, "expiration", expiration);
    return result;
  }

  /**
   * Requires run() to have registered the ActivityImpl instance under "Activity" first.
   */
  public static Entity constructor(Entity issue, Entity responsible, Entity type, Long expiration) {
    return ((ActivityImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, responsible, type, expiration, __ENTITY_TYPE__);
  }
}
