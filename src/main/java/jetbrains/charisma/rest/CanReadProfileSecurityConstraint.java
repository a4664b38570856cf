package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.Entity;

/**
 * Everyone reads their own profile with READ_PROFILE; another user's needs READ_NOT_OWN_PROFILE.
 */
public class CanReadProfileSecurityConstraint {
  private CanReadProfileSecurityConstraint() {
  }

  public static void check(Entity user) {
    if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROFILE.get(), null);
    } else {
      HasPermissionSecurityConstraint.check(PermissionImpl.READ_NOT_OWN_PROFILE.get(), null);
    }
  }
}
