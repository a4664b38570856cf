/*
 * Lets a request through only when the logged-in user holds ADMIN_APP or CREATE_PROJECT; otherwise
 * it throws ForbiddenException.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Custom fields and bundles are shared by projects, so changing them needs ADMIN_APP or
 * CREATE_PROJECT.
 */
public class RequireAdminOrCreateProjectPermissionSecurityConstraint {
  /**
   * Private because the class has only the static check.
   */
  private RequireAdminOrCreateProjectPermissionSecurityConstraint() {
  }

  public static void check() {
    // The login check runs before the user is looked up and the permissions are tested.
    IsLoggedInSecurityConstraint.check();
    Entity user = CurrentUserResidence.getResident();
    UserImpl u = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    // The request is rejected only when both permissions are missing. The message always names
    // CREATE_PROJECT, even for a user who also lacks ADMIN_APP.
    if (!(u.hasPermission(PermissionImpl.ADMIN_APP.get(), user)) && !(u.hasPermission(PermissionImpl.CREATE_PROJECT.get(), user))) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.CREATE_PROJECT.get()) + ".");
    }
  }
}
