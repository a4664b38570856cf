/*
 * Resolves every sender that has no matching user to one fixed user. That user is set in the
 * "user" link when the policy entity is created through the static constructor and _constructor.
 * No account is ever created here, so resolveUnknownUser ignores the name and email it is given.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultUserPolicyImpl extends FindUserPolicyImpl {
  private static String __ENTITY_TYPE__ = "DefaultUserPolicy";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String entityType) {
    Entity newInstance = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(newInstance, "user", user);
    return newInstance;
  }

  @Override
  public Tuples._2<Entity, String> resolveUnknownUser(String name, String email, Entity entity) {
    // The linked user is returned with a null password, which marks that no new credentials exist
    // to be mailed.
    return MultiTuple.from(AssociationSemantics.getToOne(entity, "user"), (String)null);
  }

  public static Entity constructor(Entity user) {
    return ((DefaultUserPolicyImpl)DnqUtils.getPersistentClassInstance(null, DefaultUserPolicyImpl.__ENTITY_TYPE__))._constructor(user, DefaultUserPolicyImpl.__ENTITY_TYPE__);
  }
}
