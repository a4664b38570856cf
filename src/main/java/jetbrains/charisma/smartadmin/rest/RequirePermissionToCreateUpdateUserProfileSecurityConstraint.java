package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.Entity;

/**
 * POST /admin/user creates a user when none has the login (CREATE_USER) and otherwise updates the
 * profile: one's own with UPDATE_PROFILE, another's with UPDATE_NOT_OWN_PROFILE.
 */
public class RequirePermissionToCreateUpdateUserProfileSecurityConstraint {
  private RequirePermissionToCreateUpdateUserProfileSecurityConstraint() {
  }

  public static void check(Entity user) {
    if (EntityOperations.equals(user, null)) {
      RequirePermissionSecurityConstraint.check(PermissionImpl.CREATE_USER.get(), null);
    } else if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROFILE.get(), null);
    } else {
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_NOT_OWN_PROFILE.get(), null);
    }
  }
}
