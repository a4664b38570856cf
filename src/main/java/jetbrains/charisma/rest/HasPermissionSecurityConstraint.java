/*
 * Guards a call on one permission. check first demands a principal, which gives 401 when there is
 * none. It then asks the User persistent class whether the resident holds the permission, and
 * throws ForbiddenException with the permission's visible name when it does not.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The current user must hold the permission: in the given project, or in some project when the
 * project is null. Otherwise 403.
 */
public class HasPermissionSecurityConstraint {
  private HasPermissionSecurityConstraint() {
  }

  public static void check(Entity permission, Entity project) {
    // Runs first, so a missing resident ends with 401 before any permission lookup is made.
    IsLoggedInSecurityConstraint.check();
    if (!(hasPermission(CurrentUserResidence.getResident(), permission, project))) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(permission));
    }
  }

  static boolean hasPermission(Entity user, Entity permission, Entity project) {
    UserImpl u = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    // A null project picks the overload without a project, so holding the permission in some
    // project is enough.
    return (EntityOperations.equals(project, null) ? u.hasPermission(permission, user) : u.hasPermission(permission, project, user));
  }
}
