package jetbrains.mps.webr.userManagement.runtime.security;

import jetbrains.exodus.database.Entity;

/**
 * Persistent-class contract of permissions, as the role checks read them.
 */
public interface IPermissionIFace {
  String getHumanizedName(Entity permission);
}
