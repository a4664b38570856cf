/*
 * After the service locator finishes initializing, registers a synchronous update listener on
 * Project entities. Whenever a project's shortName has changes, it empties the whole issueIdCache
 * bean, which maps strings to entity ids.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class StaticCacheListenerServiceLocatorListener extends ServiceLocatorAdapter {
  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Project", new EntityAdapter<Entity>() {
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity)old, "shortName")) {
          ObjectCache<String, EntityId> cache = (ObjectCache<String, EntityId>) ServiceLocator.getBean("issueIdCache");
          // The lock is on the cache object itself, so clearing does not interleave with other
          // code that synchronizes on the same bean. Every entry is dropped, not only those of the
          // renamed project.
          synchronized (cache) {
            cache.clear();
          }
        }
      }
    });
  }
}
