/*
 * Keeps a cached set of user permissions current by discarding the whole cache whenever
 * custom-field entities change. The constructor builds two listeners and registers them with the
 * shared events multiplexer. One reacts to additions, removals and updates of "ProjectCustomField"
 * entities; the other reacts only to updates of "CustomFieldPrototype" entities. Both call
 * invalidate. destroy, called by Spring when the bean is disposed, unregisters both listeners.
 */
package jetbrains.charisma.persistence.customfields;

import jetbrains.charisma.persistence.user.UserPermissionsCache;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

public class ProjectCustomFieldListener implements DisposableBean {

  protected static Log log = LogFactory.getLog(ProjectCustomFieldListener.class);

  /**
   * Both listeners are kept in fields so that destroy can pass the same instances to the
   * multiplexer for removal.
   */
  private IEntityListener listenerProjectCustomField = null;
  private IEntityListener listenerCustomFieldPrototype = null;

  public ProjectCustomFieldListener() {
    addListeners();
  }

  private void addListeners() {
    if (log.isInfoEnabled()) {
      log.info("Adding listeners to invalidate cached user permissions to project custom fields");
    }
    listenerProjectCustomField = new EntityAdapter<Entity>() {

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
    // Only updates of prototypes are handled, so adding or removing a prototype leaves the cache
    // as it is.
    listenerCustomFieldPrototype = new EntityAdapter<Entity>() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        invalidate();
      }
    };
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", listenerProjectCustomField);
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", listenerCustomFieldPrototype);
  }

  public void destroy() throws Exception {
    EventsMultiplexer.removeListenerSafe("CustomFieldPrototype", listenerCustomFieldPrototype);
    EventsMultiplexer.removeListenerSafe("ProjectCustomField", listenerProjectCustomField);
  }

  /**
   * The cache bean is looked up through the service locator on every event, not when this listener
   * is constructed.
   */
  private void invalidate() {
    ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).invalidate();
  }

}
