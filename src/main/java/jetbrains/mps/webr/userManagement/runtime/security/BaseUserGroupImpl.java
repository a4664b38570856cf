/*
 * Runtime for the BaseUserGroup persistent type: run registers the instance under that name, and
 * constructor() looks it up to create a new entity.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseUserGroupImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseUserGroup";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity group = super._constructor(entityType);
    return group;
  }

  /**
   * Works only after run has registered the instance under "BaseUserGroup".
   */
  public static Entity constructor() {
    return ((BaseUserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
