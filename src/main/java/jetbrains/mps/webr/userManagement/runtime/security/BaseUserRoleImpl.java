/*
 * Runtime for the BaseUserRole persistent type: run registers the instance under that name, and
 * constructor() looks it up to create a new entity.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseUserRoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseUserRole";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity role = super._constructor(entityType);
    return role;
  }

  /**
   * Works only after run has registered the instance under "BaseUserRole".
   */
  public static Entity constructor() {
    return ((BaseUserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
