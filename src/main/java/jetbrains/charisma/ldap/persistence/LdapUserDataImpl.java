/*
 * Stores LDAP user data entities that link a login to a user. run registers the class under
 * "LdapUserData". The static constructor finds that registered instance and builds entities
 * through the base class. reassign moves an entity to another user only when that user has no
 * LdapUserData yet, so a user never gains a second one this way.
 */
package jetbrains.charisma.ldap.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LdapUserDataImpl extends BaseUserDataImpl {

  private static String __ENTITY_TYPE__ = "LdapUserData";

  @Override
  public void run() {

    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String p_login, Entity p_user, String _entityType_) {
    Entity _this = super._constructor(p_login, p_user, _entityType_);
    return _this;
  }

  /**
   * If the target already owns LdapUserData, the call does nothing and this entity stays linked to
   * its current user.
   */
  @Override
  public void reassign(Entity to, Entity _this) {

    // only move the data if the target user has no LDAP data yet
    if (QueryOperations.isEmpty(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("user", to)))) {
      DirectedAssociationSemantics.setToOne(_this, "user", to);
    }
  }

  public static Entity constructor(String p_login, Entity p_user) {
    // Looks up the instance registered by run and casts it, so it relies on run having registered
    // this class first.
    return ((LdapUserDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(p_login, p_user, __ENTITY_TYPE__);
  }

}
