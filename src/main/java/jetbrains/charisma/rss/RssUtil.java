/*
 * Decides feed access from two users: the current resident and the guest user from the
 * "userService" bean. A feed is accessible when either one exists, and requires authentication
 * when both are null. For the same resident and guest, the two methods therefore return opposite
 * values.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.service.UserService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RssUtil {

  private RssUtil() {
  }

  public static boolean isFeedAccessible() {
    return !EntityOperations.equals(CurrentUserResidence.getResident(), null) || !EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null);
  }

  public static boolean feedRequiresAuthentication() {
    return EntityOperations.equals(CurrentUserResidence.getResident(), null) && EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null);
  }
}
