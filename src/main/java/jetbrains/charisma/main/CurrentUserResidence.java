/*
 * Returns the current principal from the principal manager, cast to the User entity type through
 * DnqUtils. The constructor is private, so only the static accessor is used.
 */
package jetbrains.charisma.main;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CurrentUserResidence {

  private CurrentUserResidence() {
  }

  public static Entity getResident() {
    return DnqUtils.cast(((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal(), "User");
  }
}
