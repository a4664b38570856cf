package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.webr.rpc.rest.runtime.UnauthorizedException;

/**
 * A REST call needs a principal: the logged-in user, or the guest when guest access is on.
 * Without one the call ends with 401.
 */
public class IsLoggedInSecurityConstraint {
  private IsLoggedInSecurityConstraint() {
  }

  public static void check() {
    if (EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      throw new UnauthorizedException("You are not logged in.");
    }
  }
}
