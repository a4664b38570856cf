/*
 * Adds a lookup by email on top of FromPolicyImpl. resolveUser queries User entities whose "email"
 * property equals the sender's address, and when one is found it returns that user with a null
 * password. Only when the query finds nothing does it call resolveUnknownUser, which subclasses
 * override to pick or create a user.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FindUserPolicyImpl extends FromPolicyImpl {
  private static String __ENTITY_TYPE__ = "FindUserPolicy";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity newInstance = super._constructor(entityType);
    return newInstance;
  }

  @Override
  public Tuples._2<Entity, String> resolveUser(String name, String email, Entity entity) {
    // If several users share the email, getFirst returns whichever one the query yields first.
    Iterable<Entity> users = QueryOperations.query(null, "User", new PropertyEqual("email", email));
    Entity user = QueryOperations.getFirst(users);
    Tuples._2<Entity, String> result;
    if(EntityOperations.equals(user, null)) {
      result = resolveUnknownUser(name, email, entity);
    } else {
      result = MultiTuple.from(user, (String)null);
    }
    return result;
  }

  /**
   * This base version only throws: NullPointerException when the policy entity is null, and
   * UnsupportedOperationException otherwise. A concrete policy such as AutoCreateUserPolicyImpl or
   * DefaultUserPolicyImpl must override it.
   */
  public Tuples._2<Entity, String> resolveUnknownUser(String name, String email, Entity entity) {
    if(EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public static Entity constructor() {
    return ((FindUserPolicyImpl)DnqUtils.getPersistentClassInstance(null, FindUserPolicyImpl.__ENTITY_TYPE__))._constructor(FindUserPolicyImpl.__ENTITY_TYPE__);
  }
}
