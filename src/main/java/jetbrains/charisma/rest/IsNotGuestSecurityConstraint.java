package jetbrains.charisma.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.UnauthorizedException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Changes through the REST API need a real account: the guest gets 401, as if not logged in.
 */
public class IsNotGuestSecurityConstraint {
  private IsNotGuestSecurityConstraint() {
  }

  public static void check() {
    IsLoggedInSecurityConstraint.check();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      throw new UnauthorizedException("Guest can't do it. Please log in.");
    }
  }
}
