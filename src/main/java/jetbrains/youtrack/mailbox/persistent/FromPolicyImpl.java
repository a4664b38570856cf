/*
 * Root of the persistent policy types that map a mail sender to a user. resolveUser returns a pair
 * of the user and, when an account was newly created, its plain password. This class gives
 * resolveUser no real behaviour, because it throws NullPointerException for a null policy entity
 * and UnsupportedOperationException otherwise. FindUserPolicyImpl and its subclasses supply the
 * working versions.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FromPolicyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "FromPolicy";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity newInstance = super._constructor(entityType);
    return newInstance;
  }

  public Tuples._2<Entity, String> resolveUser(String name, String email, Entity entity) {
    if(EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public static Entity constructor() {
    return ((FromPolicyImpl)DnqUtils.getPersistentClassInstance(null, FromPolicyImpl.__ENTITY_TYPE__))._constructor(FromPolicyImpl.__ENTITY_TYPE__);
  }
}
