/*
 * Guards REST calls that read a user's profile and throws when the rule fails.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.Entity;

/**
 * Everyone may read their own profile; another user's needs READ_NOT_OWN_PROFILE (403 otherwise).
 */
public class CanReadProfileSecurityConstraint {
  private CanReadProfileSecurityConstraint() {
  }

  public static void check(Entity user) {
    // This check runs first, so an anonymous caller is refused before any comparison with the
    // current resident.
    IsLoggedInSecurityConstraint.check();
    if (!(EntityOperations.equals(user, CurrentUserResidence.getResident()))) {
      HasPermissionSecurityConstraint.check(PermissionImpl.READ_NOT_OWN_PROFILE.get(), null);
    }
  }
}
