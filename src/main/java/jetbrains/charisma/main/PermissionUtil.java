package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.UserAux;
import jetbrains.charisma.persistence.user.UserPermissionsCache;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * The "permissionUtil" bean: keeps the users' permission snapshot in step with what it is made
 * of. Any change to users, groups, roles, user roles or projects recomputes the snapshot and the
 * guest's permissions. Listeners are added when the bean is made and removed when it is destroyed.
 */
public class PermissionUtil implements DisposableBean {
  protected static Log log = LogFactory.getLog(PermissionUtil.class);
  private static final String[] TYPES = {"User", "UserGroup", "Role", "UserRole", "Project"};
  private final List<IEntityListener> listeners = new ArrayList<IEntityListener>();

  public PermissionUtil() {
    if (log.isInfoEnabled()) {
      log.info("Adding listeners to invalidate cached user permissions");
    }
    for (String type : TYPES) {
      IEntityListener listener = new EntityAdapter<Entity>() {
        @Override
        public void addedSync(Entity added) {
          invalidate();
        }

        @Override
        public void removedSync(Entity removed) {
          invalidate();
        }

        @Override
        public void updatedSync(Entity old, Entity current) {
          invalidate();
        }
      };
      listeners.add(listener);
      EventsMultiplexer.getInstance().addListener(type, listener);
    }
  }

  public void destroy() throws Exception {
    for (int i = 0; i < TYPES.length; i++) {
      EventsMultiplexer.removeListenerSafe(TYPES[i], listeners.get(i));
    }
  }

  private static void invalidate() {
    ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).invalidate();
    ((UserAux) ServiceLocator.getBean("userAux")).invalidateGuestPermissions();
  }
}
