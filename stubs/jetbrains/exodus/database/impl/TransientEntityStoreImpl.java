// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;

/**
 * Transient sessions over the in-memory persistent store, one bound to each thread at most. The
 * last store made is the one DnqUtils works with.
 */
public class TransientEntityStoreImpl implements TransientEntityStore {
  private static volatile TransientEntityStoreImpl instance;

  private PersistentEntityStoreImpl persistentStore;
  private ModelMetaData modelMetaData;
  private final List<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<TransientStoreSessionListener>();
  private final ThreadLocal<TransientStoreSessionImpl> threadSession = new ThreadLocal<TransientStoreSessionImpl>();
  private final AtomicLong sessionIds = new AtomicLong();
  /** The changes that after-flush listeners on this thread are told of: their old values stay readable. */
  final ThreadLocal<Set<TransientEntityChange>> reported = new ThreadLocal<Set<TransientEntityChange>>();
  /**
   * States of temporary entities: they live in memory only, are seen by every session, are
   * changed in place and are never part of a session's changes or written to the store.
   */
  private final ConcurrentHashMap<PersistentEntityId, EntityState> temporaries = new ConcurrentHashMap<PersistentEntityId, EntityState>();

  public TransientEntityStoreImpl() {
    instance = this;
  }

  public TransientEntityStoreImpl(PersistentEntityStoreImpl persistentStore, ModelMetaData modelMetaData) {
    this();
    setPersistentStore(persistentStore);
    setModelMetaData(modelMetaData);
  }

  public static TransientEntityStoreImpl getInstance() {
    return instance;
  }

  public void setPersistentStore(PersistentEntityStoreImpl persistentStore) {
    this.persistentStore = persistentStore;
    persistentStore.setSessionProvider(new PersistentEntityStoreImpl.StoreSessionProvider() {
      public StoreSession getThreadSession() {
        return TransientEntityStoreImpl.this.getThreadSession();
      }

      public StoreSession beginSession() {
        return TransientEntityStoreImpl.this.beginSession("persistent store session");
      }
    });
    if (modelMetaData != null) {
      com.jetbrains.teamsys.dnq.database.ModelLearner.load(modelMetaData, persistentStore);
    }
  }

  public void setModelMetaData(ModelMetaData modelMetaData) {
    this.modelMetaData = modelMetaData;
    if (persistentStore != null) {
      com.jetbrains.teamsys.dnq.database.ModelLearner.load(modelMetaData, persistentStore);
    }
  }

  public PersistentEntityStoreImpl getPersistentStore() {
    return persistentStore;
  }

  public ModelMetaData getModelMetaData() {
    return modelMetaData;
  }

  public String getName() {
    return "transientEntityStore";
  }

  public void close() {
    TransientStoreSessionImpl s = threadSession.get();
    if (s != null && s.isOpened()) {
      s.abort();
    }
    persistentStore.close();
  }

  // ---- sessions ----

  /** Begins a session on this thread. A session already on the thread is suspended and comes back when the new one ends. */
  public TransientStoreSession beginSession(String name) {
    return beginSession(name, false);
  }

  public TransientStoreSessionImpl beginSession(String name, boolean readonly) {
    TransientStoreSessionImpl outer = threadSession.get();
    TransientStoreSessionImpl result = new TransientStoreSessionImpl(this, name, sessionIds.incrementAndGet(), readonly, outer);
    threadSession.set(result);
    return result;
  }

  public TransientStoreSessionImpl getThreadSession() {
    TransientStoreSessionImpl s = threadSession.get();
    if (s != null && !s.isOpened()) {
      threadSession.remove();
      return null;
    }
    return s;
  }

  public TransientStoreSession suspendThreadSession() {
    TransientStoreSessionImpl s = getThreadSession();
    threadSession.remove();
    return s;
  }

  public void resumeSession(TransientStoreSession session) {
    if (session == null) {
      threadSession.remove();
    } else {
      if (!session.isOpened()) {
        throw new IllegalStateException("Can't resume a finished session " + session.getName());
      }
      threadSession.set((TransientStoreSessionImpl) session);
    }
  }

  /** Called when a session ends: the thread goes back to the session it suspended, if any. */
  void sessionFinished(TransientStoreSessionImpl session) {
    if (threadSession.get() == session) {
      TransientStoreSessionImpl outer = session.getOuter();
      if (outer != null && outer.isOpened()) {
        threadSession.set(outer);
      } else {
        threadSession.remove();
      }
    }
  }

  TransientStoreSessionImpl requireSession() {
    TransientStoreSessionImpl s = getThreadSession();
    if (s == null) {
      throw new IllegalStateException("There is no current transient session");
    }
    return s;
  }

  // ---- listeners ----

  public void addListener(TransientStoreSessionListener listener) {
    listeners.add(listener);
  }

  public void removeListener(TransientStoreSessionListener listener) {
    listeners.remove(listener);
  }

  List<TransientStoreSessionListener> getListeners() {
    return listeners;
  }

  // ---- refactorings ----

  public boolean entityTypeExists(String entityTypeName) {
    return persistentStore.entityTypeExists(entityTypeName);
  }

  public void renameEntityTypeRefactoring(String oldEntityTypeName, String newEntityTypeName) {
    persistentStore.renameEntityType(oldEntityTypeName, newEntityTypeName);
  }

  public void deleteEntityTypeRefactoring(String entityTypeName) {
    persistentStore.deleteEntityType(entityTypeName);
  }

  public void deleteEntityRefactoring(Entity entity) {
    TransientStoreSessionImpl s = getThreadSession();
    if (s != null) {
      entity.delete();
    } else {
      List<PersistentEntityId> ids = new ArrayList<PersistentEntityId>();
      ids.add((PersistentEntityId) entity.getId());
      persistentStore.apply(new ArrayList<EntityState>(), new ArrayList<jetbrains.exodus.database.EntityId>(ids), new ArrayList<EntityState>());
    }
  }

  public void deleteLinksRefactoring(Entity entity, String linkName) {
    entity.deleteLinks(linkName);
  }

  public void deleteLinkRefactoring(Entity entity, String linkName, Entity link) {
    entity.deleteLink(linkName, link);
  }

  // ---- entities ----

  /** The live entity for an id, or null when there is no such entity. */
  public TransientEntityImpl getEntity(PersistentEntityId id, String type) {
    return new TransientEntityImpl(this, id, type);
  }

  public String getTypeName(PersistentEntityId id) {
    return persistentStore.getEntityType(id.getTypeId());
  }

  /** The state of an entity as the current thread sees it: its session's copy, or the committed one. */
  EntityState readState(PersistentEntityId id) {
    EntityState t = temporaries.get(id);
    if (t != null) {
      return t;
    }
    TransientStoreSessionImpl s = getThreadSession();
    return s != null ? s.read(id) : persistentStore.getState(id);
  }

  /** The state before a change that after-flush listeners on this thread are told of, or null. */
  EntityState getReportedOriginal(PersistentEntityId id) {
    for (TransientEntityChange c : reported.get() == null ? new HashSet<TransientEntityChange>() : reported.get()) {
      if (c.getTransientEntity().getId().equals(id) && c.getOriginalState() instanceof EntityState) {
        return (EntityState) c.getOriginalState();
      }
    }
    return null;
  }

  /** The state of a temporary entity, or null when the entity is not temporary. */
  EntityState getTemporaryState(PersistentEntityId id) {
    return temporaries.get(id);
  }

  void putTemporaryState(EntityState state) {
    temporaries.put(state.id, state);
  }

  void removeTemporaryState(PersistentEntityId id) {
    temporaries.remove(id);
  }
}
