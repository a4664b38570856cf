package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The current user must hold the permission, in the project with the given short name when one is
 * given (in some project otherwise): 401 without a user, 403 without the permission.
 */
public class RequirePermissionSecurityConstraint {
  private RequirePermissionSecurityConstraint() {
  }

  public static void check(Entity permission, String projectShortName) {
    IsLoggedInSecurityConstraint.check();
    Entity user = CurrentUserResidence.getResident();
    UserImpl u = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    // An unknown project is checked like no project, so the caller's own lookup then answers 404.
    Entity project = (projectShortName == null ? null : ProjectImpl.findProject(projectShortName));
    boolean allowed = (EntityOperations.equals(project, null) ? u.hasPermission(permission, user) : u.hasPermission(permission, project, user));
    if (!(allowed)) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(permission) + (projectShortName == null ? "" : " in project [" + projectShortName + "]") + ".");
    }
  }
}
