package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.security.PermissionImpl;

/**
 * Only an administrator of the whole application (the ADMIN_APP permission, which root holds).
 */
public class IsRootSecurityConstraint {
  private IsRootSecurityConstraint() {
  }

  public static void check() {
    HasPermissionSecurityConstraint.check(PermissionImpl.ADMIN_APP.get(), null);
  }
}
