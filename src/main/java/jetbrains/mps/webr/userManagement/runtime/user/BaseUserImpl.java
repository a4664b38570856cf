package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent-class logic for BaseUser entities, the base the application's user type extends.
 */
public class BaseUserImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseUser";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    return super._constructor(entityType);
  }
}
