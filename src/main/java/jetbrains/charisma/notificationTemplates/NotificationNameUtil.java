/*
 * Chooses how to name a user in notification text.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

class NotificationNameUtil {
  public static String getPossessiveName(Entity user, Entity subject) {
    // Yields "you" when subject equals user; otherwise it yields the visible name of user, not of
    // subject.
    return EntityOperations.equals(subject, user) ? "you" : ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
  }

  public NotificationNameUtil() {
  }
}
