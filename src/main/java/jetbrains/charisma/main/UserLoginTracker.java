package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The "userLoginTracker" bean: remembers when users were last active, and a schedule writes those
 * times to the users' "lastLoggenIn" property now and then, in the background, so that pages do not
 * write to the store on every request.
 */
public class UserLoginTracker {
  protected static Log log = LogFactory.getLog(UserLoginTracker.class);
  private Map<EntityId, Long> lastSeen = new HashMap<EntityId, Long>();
  // The program's beans, taken when the bean is built; the background thread has none of its own.
  private final BeanContainer beanContainer = WebLocalScope.getContainer();
  private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "user login tracker");
      t.setDaemon(true);
      return t;
    }
  });

  public UserLoginTracker() {
  }

  public synchronized void track(Entity user) {
    if (user != null && user.getId() != null) {
      lastSeen.put(user.getId(), System.currentTimeMillis());
    }
  }

  /**
   * Users seen since the last commit.
   */
  public synchronized int userCount() {
    return lastSeen.size();
  }

  /**
   * Hands the times seen so far to a background thread that stores them in one transaction.
   */
  public void asyncCommit() {
    final Map<EntityId, Long> toCommit;
    synchronized (this) {
      toCommit = lastSeen;
      lastSeen = new HashMap<EntityId, Long>();
    }
    executor.execute(new Runnable() {
      public void run() {
        WebLocalScope.setLocalBeanContainer(beanContainer);
        try {
          commit(toCommit);
        } finally {
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    });
  }

  private void commit(Map<EntityId, Long> times) {
    TransientStoreSession session = DnqUtils.beginTransientSession("commitLoggedUsersInfo");
    try {
      for (Map.Entry<EntityId, Long> e : times.entrySet()) {
        Entity user = session.getEntity(e.getKey());
        if (user != null) {
          PrimitiveAssociationSemantics.set(user, "lastLoggenIn", e.getValue(), Long.class);
        }
      }
    } catch (Throwable t) {
      if (log.isErrorEnabled()) {
        log.error("Can't store last access times of " + times.size() + " users", t);
      }
      TransientStoreUtil.abort(t, session);
      return;
    }
    TransientStoreUtil.commit(session);
  }
}
