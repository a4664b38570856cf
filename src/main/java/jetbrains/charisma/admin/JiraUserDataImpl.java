/*
 * Persistent class for JiraUserData records. It reuses the base login and user construction and
 * changes only how records move between users.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for JiraUserData: the JIRA login a user was imported from.
 */
public class JiraUserDataImpl extends BaseUserDataImpl {
  private static String __ENTITY_TYPE__ = "JiraUserData";

  @Override
  public void run() {
    // Registers this object so constructor can fetch it by entity type.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String p_login, Entity p_user, String _entityType_) {
    return super._constructor(p_login, p_user, _entityType_);
  }

  /**
   * Moves the record only when the target user has no JIRA data yet.
   */
  @Override
  public void reassign(Entity to, Entity _this) {
    // Queries all JiraUserData records for one that points at the target; if any exists, this
    // record stays with its old user.
    if (QueryOperations.isEmpty(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("user", to)))) {
      DirectedAssociationSemantics.setToOne(_this, "user", to);
    }
  }

  public static Entity constructor(String p_login, Entity p_user) {
    // Creates the record through the registered instance, which sets login and user.
    return ((JiraUserDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(p_login, p_user, __ENTITY_TYPE__);
  }
}
