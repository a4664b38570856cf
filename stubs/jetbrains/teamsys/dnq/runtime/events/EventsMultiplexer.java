// Stand-in for the entity store's entity events: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Sends entity changes to the listeners of the entity's type (and super types) and of the entity
 * itself. Sessions call fireSync while flushing and fireAsync after the changes are stored.
 */
public class EventsMultiplexer {
  private static final EventsMultiplexer INSTANCE = new EventsMultiplexer();

  private final Map<String, List<IEntityListener>> typeListeners = new ConcurrentHashMap<String, List<IEntityListener>>();
  private final Map<Object, List<IEntityListener>> entityListeners = new ConcurrentHashMap<Object, List<IEntityListener>>();
  private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "entity events");
      t.setDaemon(true);
      return t;
    }
  });

  /** When set, async listeners run as jobs of this processor instead of on the events thread. */
  private volatile jetbrains.exodus.core.execution.JobProcessor asyncJobProcessor;

  public static EventsMultiplexer getInstance() {
    return INSTANCE;
  }

  public void setAsyncJobProcessor(jetbrains.exodus.core.execution.JobProcessor asyncJobProcessor) {
    this.asyncJobProcessor = asyncJobProcessor;
  }

  private static List<IEntityListener> listFor(Map map, Object key) {
    synchronized (map) {
      List<IEntityListener> l = (List<IEntityListener>) map.get(key);
      if (l == null) {
        l = new CopyOnWriteArrayList<IEntityListener>();
        map.put(key, l);
      }
      return l;
    }
  }

  public void addListener(String entityType, IEntityListener listener) {
    if (listener != null) {
      listFor(typeListeners, entityType).add(listener);
    }
  }

  public void addListener(Entity entity, IEntityListener listener) {
    // a form with nothing to listen for passes a null listener
    if (entity != null && listener != null) {
      listFor(entityListeners, entity.getId()).add(listener);
    }
  }

  public void removeListener(String entityType, IEntityListener listener) {
    List<IEntityListener> l = typeListeners.get(entityType);
    if (l != null) {
      l.remove(listener);
    }
  }

  public void removeListener(Entity entity, IEntityListener listener) {
    if (entity != null) {
      List<IEntityListener> l = entityListeners.get(entity.getId());
      if (l != null) {
        l.remove(listener);
        if (l.isEmpty()) {
          entityListeners.remove(entity.getId());
        }
      }
    }
  }

  /** Removes the type's listener, if it is there. */
  public static void removeListenerSafe(String entityType, IEntityListener listener) {
    if (entityType != null && listener != null) {
      getInstance().removeListener(entityType, listener);
    }
  }

  /** Removes the listener, if the entity and the listener are both there. */
  public static void removeListenerSafe(Entity entity, IEntityListener listener) {
    if (entity != null && listener != null) {
      getInstance().removeListener(entity, listener);
    }
  }

  private List<IEntityListener> listenersOf(Entity entity) {
    List<IEntityListener> result = new ArrayList<IEntityListener>();
    List<IEntityListener> own = entityListeners.get(entity.getId());
    if (own != null) {
      result.addAll(own);
    }
    for (String t = entity.getType(); t != null; t = DnqUtils.getSuperType(t)) {
      List<IEntityListener> l = typeListeners.get(t);
      if (l != null) {
        result.addAll(l);
      }
    }
    return result;
  }

  private static TransientEntity old(TransientEntityChange c, TransientStoreSession session) {
    return session != null ? session.newReadonlyLocalCopy(c) : c.getTransientEntity();
  }

  /** When, within a flush, sync listeners are called. */
  public enum Phase { BEFORE_FLUSH, BEFORE_CONSTRAINTS, AFTER_CONSTRAINTS }

  /** Runs the sync listeners of one phase of a flush. */
  public void fireSync(Set<TransientEntityChange> changes, TransientStoreSession session, Phase phase) {
    for (TransientEntityChange c : changes) {
      TransientEntity e = c.getTransientEntity();
      for (IEntityListener l : listenersOf(e)) {
        if (c.getChangeType() == EntityChangeType.ADD) {
          if (phase == Phase.BEFORE_FLUSH) {
            l.addedSyncBeforeFlush(e);
          } else if (phase == Phase.BEFORE_CONSTRAINTS) {
            l.addedSyncBeforeConstraints(e);
          } else {
            l.addedSync(e);
          }
        } else if (c.getChangeType() == EntityChangeType.UPDATE) {
          if (phase == Phase.BEFORE_FLUSH) {
            l.updatedSyncBeforeFlush(old(c, session), e);
          } else if (phase == Phase.BEFORE_CONSTRAINTS) {
            l.updatedSyncBeforeConstraints(old(c, session), e);
          } else {
            l.updatedSync(old(c, session), e);
          }
        } else {
          if (phase == Phase.BEFORE_FLUSH) {
            l.removedSyncBeforeFlush(e);
          } else if (phase == Phase.BEFORE_CONSTRAINTS) {
            l.removedSyncBeforeConstraints(e);
          } else {
            l.removedSync(e);
          }
        }
      }
    }
  }

  /** Queues the async listeners of stored changes; they run on the events thread, each batch in its own session. */
  public void fireAsync(final Set<TransientEntityChange> changes) {
    final TransientEntityStoreImpl store = TransientEntityStoreImpl.getInstance();
    if (store == null || typeListeners.isEmpty() && entityListeners.isEmpty()) {
      return;
    }
    final Runnable dispatch = new Runnable() {
      public void run() {
        TransientStoreSession session = store.beginSession("entity events");
        try {
          for (TransientEntityChange c : changes) {
            TransientEntity e = c.getTransientEntity();
            for (IEntityListener l : listenersOf(e)) {
              try {
                if (c.getChangeType() == EntityChangeType.ADD) {
                  l.addedAsync(e);
                } else if (c.getChangeType() == EntityChangeType.UPDATE) {
                  l.updatedAsync(old(c, session), e);
                } else {
                  l.removedAsync(old(c, session));
                }
              } catch (RuntimeException ex) {
                org.apache.commons.logging.LogFactory.getLog(EventsMultiplexer.class).error("Entity listener failed", ex);
              }
            }
          }
          session.commit();
        } finally {
          if (session.isOpened()) {
            session.abort();
          }
        }
      }
    };
    jetbrains.exodus.core.execution.JobProcessor processor = asyncJobProcessor;
    if (processor == null) {
      asyncExecutor.execute(dispatch);
    } else {
      processor.queue(new jetbrains.exodus.core.execution.Job() {
        protected void execute() {
          dispatch.run();
        }
      });
    }
  }
}
