/*
 * Persistent from-policy type that resolves every sender to one fixed user held in its user link,
 * whatever the message's name or email. run registers this object as the shared instance for the
 * PredefinedUserPolicy type. The static constructor fetches that instance and delegates to
 * _constructor, so run must have been called first.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PredefinedUserPolicyImpl extends FromPolicyImpl {
  private static String __ENTITY_TYPE__ = "PredefinedUserPolicy";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  @Override
  public Tuples._2<Entity, String> resolveUser(String name, String email, Entity entity) {
    // Name, email and the lookup arguments are ignored, and the second tuple element is always
    // null; only the linked user is returned.
    return MultiTuple.<Entity,String>from(AssociationSemantics.<Entity>getToOne(entity, "user"), null);
  }

  public static Entity constructor(Entity user) {
    // Depends on the instance that run registered; the cast assumes the registered object is this
    // class.
    return ((PredefinedUserPolicyImpl) DnqUtils.<PredefinedUserPolicyImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }
}
