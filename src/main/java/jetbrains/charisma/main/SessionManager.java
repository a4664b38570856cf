package jetbrains.charisma.main;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "sessionManager" bean: the web sessions (as the session listener), the users logged in
 * through them, and the most users ever logged in at once, with when that was.
 */
public class SessionManager extends WebrSessionListenerImpl {
  private int maxUsersCountEver;
  private Long maxUsersCountEverDate;

  public SessionManager() {
  }

  private Set<Serializable> loggedIn() {
    return ((PrincipalManager) ServiceLocator.getBean("principalManager")).getLoggedInPrincipals();
  }

  /**
   * Users logged in now.
   */
  public int getUsersCount() {
    int count = loggedIn().size();
    synchronized (this) {
      if (count > maxUsersCountEver) {
        maxUsersCountEver = count;
        maxUsersCountEverDate = System.currentTimeMillis();
      }
    }
    return count;
  }

  public synchronized int getMaxUsersCountEver() {
    return maxUsersCountEver;
  }

  /**
   * When the most users were logged in, in milliseconds; null before anyone logged in.
   */
  public synchronized Long getMaxUsersCountEverDate() {
    return maxUsersCountEverDate;
  }

  @Override
  public void sessionCreated(HttpSession session, ServletContext context) {
    super.sessionCreated(session, context);
    getUsersCount();
  }

  public boolean isOnline(Entity user) {
    return user != null && loggedIn().contains(user.getId());
  }

  /**
   * The logged-in users, read in the current transient session.
   */
  public Iterable<Entity> getOnlineUsers() {
    List<Entity> result = new ArrayList<Entity>();
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    for (Serializable principal : loggedIn()) {
      if (principal instanceof Entity) {
        result.add((Entity) principal);
      } else if (principal instanceof EntityId && session != null) {
        Entity user = session.getEntity((EntityId) principal);
        if (user != null) {
          result.add(user);
        }
      }
    }
    return result;
  }
}
