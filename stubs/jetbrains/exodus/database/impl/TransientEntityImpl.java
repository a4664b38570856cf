// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.EntityStore;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;

/**
 * A live entity: it holds only its id and type, and reads and writes the state that the current
 * thread's session sees.
 */
public class TransientEntityImpl implements TransientEntity {
  static final Charset UTF8 = Charset.forName("UTF-8");

  private final TransientEntityStoreImpl store;
  private final PersistentEntityId id;
  private final String type;

  TransientEntityImpl(TransientEntityStoreImpl store, PersistentEntityId id, String type) {
    this.store = store;
    this.id = id;
    this.type = type;
  }

  PersistentEntityId getPersistentId() {
    return id;
  }

  private EntityState state() {
    return store.readState(id);
  }

  private TransientStoreSessionImpl session() {
    return store.getThreadSession();
  }

  private EntityState write() {
    return store.requireSession().write(this);
  }

  private static PersistentEntityId idOf(Entity entity) {
    EntityId i = entity.getId();
    return i instanceof PersistentEntityId ? (PersistentEntityId) i : new PersistentEntityId(i.getTypeId(), i.getLocalId());
  }

  // ---- identity ----

  public EntityStore getStore() {
    return store;
  }

  public EntityId getId() {
    return id;
  }

  public String toIdString() {
    return id.toString();
  }

  public String getType() {
    return type;
  }

  public int getVersion() {
    EntityState s = state();
    return s == null ? -1 : s.version;
  }

  public Entity getUpToDateVersion() {
    return state() == null ? null : this;
  }

  public boolean isUpToDate() {
    return true;
  }

  public void newVersion() {
    write();
  }

  // ---- history ----

  /** Earlier versions, newest first. */
  public List<Entity> getHistory() {
    List<Entity> result = new ArrayList<Entity>();
    for (EntityState s : store.getPersistentStore().getHistory(id)) {
      result.add(0, new ReadonlyEntity(store, s));
    }
    return result;
  }

  public Entity getNextVersion() {
    return null;
  }

  public Entity getPreviousVersion() {
    List<EntityState> history = store.getPersistentStore().getHistory(id);
    return history.isEmpty() ? null : new ReadonlyEntity(store, history.get(history.size() - 1));
  }

  public void delete() {
    store.requireSession().markRemoved(this);
  }

  public void deleteInternal() {
    delete();
  }

  // ---- properties ----

  public Comparable getProperty(String propertyName) {
    EntityState s = state();
    return s == null ? null : s.properties.get(propertyName);
  }

  public void setProperty(String propertyName, Comparable value) {
    if (value == null) {
      deleteProperty(propertyName);
    } else {
      write().properties.put(propertyName, value);
    }
  }

  public void deleteProperty(String propertyName) {
    EntityState s = state();
    if (s != null && s.properties.containsKey(propertyName)) {
      write().properties.remove(propertyName);
    }
  }

  public List<String> getPropertyNames() {
    EntityState s = state();
    return s == null ? Collections.<String>emptyList() : new ArrayList<String>(s.properties.keySet());
  }

  // ---- blobs ----

  public InputStream getBlob(String blobName) {
    EntityState s = state();
    byte[] b = s == null ? null : s.blobs.get(blobName);
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public String getBlobString(String blobName) {
    EntityState s = state();
    byte[] b = s == null ? null : s.blobs.get(blobName);
    return b == null ? null : new String(b, UTF8);
  }

  public void setBlob(String blobName, InputStream blob) {
    if (blob == null) {
      deleteBlob(blobName);
      return;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = blob.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      write().blobs.put(blobName, out.toByteArray());
    } catch (IOException e) {
      throw new PhysicalLayerException(e);
    }
  }

  public void setBlob(String blobName, File file) {
    try {
      FileInputStream in = new FileInputStream(file);
      try {
        setBlob(blobName, in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new PhysicalLayerException(e);
    }
  }

  public void setBlobString(String blobName, String blobString) {
    if (blobString == null) {
      deleteBlob(blobName);
    } else {
      write().blobs.put(blobName, blobString.getBytes(UTF8));
    }
  }

  public void deleteBlob(String blobName) {
    EntityState s = state();
    if (s != null && s.blobs.containsKey(blobName)) {
      write().blobs.remove(blobName);
    }
  }

  public void deleteBlobString(String blobName) {
    deleteBlob(blobName);
  }

  public List<String> getBlobNames() {
    EntityState s = state();
    return s == null ? Collections.<String>emptyList() : new ArrayList<String>(s.blobs.keySet());
  }

  // ---- links ----

  public void addLink(String linkName, Entity target) {
    if (target != null) {
      write().linksForUpdate(linkName).add(idOf(target));
    }
  }

  public void setLink(String linkName, Entity target) {
    EntityState s = state();
    if (target == null) {
      deleteLinks(linkName);
      return;
    }
    PersistentEntityId t = idOf(target);
    if (s != null && s.links(linkName).size() == 1 && s.links(linkName).contains(t)) {
      return;
    }
    LinkedHashSet<PersistentEntityId> links = write().linksForUpdate(linkName);
    links.clear();
    links.add(t);
  }

  public void deleteLink(String linkName, Entity entity) {
    EntityState s = state();
    if (entity != null && s != null && s.links(linkName).contains(idOf(entity))) {
      write().linksForUpdate(linkName).remove(idOf(entity));
    }
  }

  public void deleteLinks(String linkName) {
    EntityState s = state();
    if (s != null && !s.links(linkName).isEmpty()) {
      write().links.remove(linkName);
    }
  }

  /** Link targets that still exist, as this thread's session sees them. */
  List<Entity> linkTargets(Collection<PersistentEntityId> ids) {
    List<Entity> result = new ArrayList<Entity>();
    TransientStoreSessionImpl s = session();
    for (PersistentEntityId t : ids) {
      EntityState ts = s != null ? (s.isRemoved(t) ? null : s.read(t)) : store.readState(t);
      if (ts != null) {
        result.add(new TransientEntityImpl(store, t, ts.type));
      }
    }
    return result;
  }

  public Entity getLink(String linkName) {
    EntityState s = state();
    if (s == null) {
      return null;
    }
    List<Entity> targets = linkTargets(s.links(linkName));
    return targets.isEmpty() ? null : targets.get(0);
  }

  public EntityIterable getLinks(final String linkName) {
    return new ListEntityIterable(store.getPersistentStore(), new ListEntityIterable.Source() {
      public List<Entity> get() {
        EntityState s = state();
        return s == null ? new ArrayList<Entity>() : linkTargets(s.links(linkName));
      }
    });
  }

  public EntityIterable getLinks(final Collection<String> linkNames) {
    return new ListEntityIterable(store.getPersistentStore(), new ListEntityIterable.Source() {
      public List<Entity> get() {
        EntityState s = state();
        Set<PersistentEntityId> ids = new LinkedHashSet<PersistentEntityId>();
        if (s != null) {
          for (String name : linkNames) {
            ids.addAll(s.links(name));
          }
        }
        return linkTargets(ids);
      }
    });
  }

  public long getLinksSize(String linkName) {
    EntityState s = state();
    return s == null ? 0 : linkTargets(s.links(linkName)).size();
  }

  public List<String> getLinkNames() {
    EntityState s = state();
    List<String> result = new ArrayList<String>();
    if (s != null) {
      for (Map.Entry<String, LinkedHashSet<PersistentEntityId>> e : s.links.entrySet()) {
        if (!e.getValue().isEmpty() && !isInternalLink(e.getKey())) {
          result.add(e.getKey());
        }
      }
    }
    return result;
  }

  /** Every link of any entity that points at this one, by link name. */
  public List<Pair<String, EntityIterable>> getIncomingLinks() {
    List<Pair<String, EntityIterable>> result = new ArrayList<Pair<String, EntityIterable>>();
    final java.util.LinkedHashMap<String, List<Entity>> byLink = new java.util.LinkedHashMap<String, List<Entity>>();
    TransientStoreSessionImpl s = store.requireSession();
    for (String t : store.getPersistentStore().getEntityTypes()) {
      for (Entity e : s.getAllList(t)) {
        if (!e.getType().equals(t)) {
          continue;
        }
        EntityState es = s.read(idOf(e));
        for (Map.Entry<String, LinkedHashSet<PersistentEntityId>> l : es.links.entrySet()) {
          if (l.getValue().contains(id)) {
            List<Entity> list = byLink.get(l.getKey());
            if (list == null) {
              list = new ArrayList<Entity>();
              byLink.put(l.getKey(), list);
            }
            list.add(e);
          }
        }
      }
    }
    for (final Map.Entry<String, List<Entity>> e : byLink.entrySet()) {
      result.add(new Pair<String, EntityIterable>(e.getKey(), new ListEntityIterable(store.getPersistentStore(), new ListEntityIterable.Source() {
        public List<Entity> get() {
          return e.getValue();
        }
      })));
    }
    return result;
  }

  public void clearCaches() {
    // states are read afresh on every call, so there is nothing cached to clear
  }

  // ---- transient state ----

  public TransientStoreSession getTransientStoreSession() {
    return session();
  }

  public long getSessionId() {
    TransientStoreSessionImpl s = session();
    return s == null ? -1 : s.getId();
  }

  public boolean isNew() {
    TransientStoreSessionImpl s = session();
    return s != null && s.isNew(id) && !s.isRemoved(id);
  }

  public boolean isNewOrTemporary() {
    return isNew() || isTemporary();
  }

  public boolean isSaved() {
    return !isNew() && !isRemoved();
  }

  public boolean isRemoved() {
    TransientStoreSessionImpl s = session();
    return s != null ? s.isRemoved(id) : store.readState(id) == null;
  }

  public boolean isRemovedOrTemporary() {
    return isRemoved() || isTemporary();
  }

  public boolean isTemporary() {
    return store.getTemporaryState(id) != null;
  }

  public void markAsTemporary() {
    store.requireSession().markTemporary(this);
  }

  public boolean isReadonly() {
    return false;
  }

  public boolean wasNew() {
    TransientStoreSessionImpl s = session();
    return s != null && s.wasNew(id);
  }

  public boolean wasSaved() {
    return !wasNew();
  }

  public Entity getPersistentEntity() {
    return this;
  }

  // ---- changes in the current session ----

  /** The property as it was before the current session changed it. */
  public Comparable getOldProperty(String propertyName) {
    TransientStoreSessionImpl s = session();
    EntityState before = s == null ? state() : s.original(id);
    return before == null ? null : before.properties.get(propertyName);
  }

  /** The first target of the link as it was before the current session changed it, if it still exists or not. */
  public Entity getOldLink(String linkName) {
    TransientStoreSessionImpl s = session();
    if (s == null) {
      return getLink(linkName);
    }
    EntityState before = s.original(id);
    if (before == null || before.links(linkName).isEmpty()) {
      return null;
    }
    return s.entityFor(before.links(linkName).iterator().next());
  }

  public boolean hasChanges() {
    TransientStoreSessionImpl s = session();
    return s != null && (s.isNew(id) || s.isChanged(id) && s.getChange(id) != null);
  }

  public boolean hasChanges(String property) {
    TransientStoreSessionImpl s = session();
    if (s == null || !s.isChanged(id)) {
      return false;
    }
    EntityState before = s.original(id);
    EntityState now = s.read(id);
    if (now == null) {
      return false;
    }
    return !eq(before.properties.get(property), now.properties.get(property))
        || !Arrays.equals(before.blobs.get(property), now.blobs.get(property))
        || !before.links(property).equals(now.links(property));
  }

  public boolean hasChangesExcepting(String[] properties) {
    TransientStoreSessionImpl s = session();
    if (s == null || !s.isChanged(id)) {
      return false;
    }
    EntityState before = s.original(id);
    EntityState now = s.read(id);
    if (now == null) {
      return false;
    }
    Set<String> names = new LinkedHashSet<String>(before.properties.keySet());
    names.addAll(now.properties.keySet());
    names.addAll(before.blobs.keySet());
    names.addAll(now.blobs.keySet());
    names.addAll(before.links.keySet());
    names.addAll(now.links.keySet());
    names.removeAll(Arrays.asList(properties));
    for (String name : names) {
      if (!isInternalLink(name) && hasChanges(name)) {
        return true;
      }
    }
    return false;
  }

  /** Links the store keeps for itself (e.g. an aggregation's parent) start with '@'. */
  static boolean isInternalLink(String name) {
    return name.startsWith("@");
  }

  private static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public EntityIterable getAddedLinks(String name) {
    return getAddedLinks(Collections.singleton(name));
  }

  public EntityIterable getRemovedLinks(String name) {
    return getRemovedLinks(Collections.singleton(name));
  }

  public EntityIterable getAddedLinks(final Set<String> linkNames) {
    return linkDiff(linkNames, true);
  }

  public EntityIterable getRemovedLinks(final Set<String> linkNames) {
    return linkDiff(linkNames, false);
  }

  private EntityIterable linkDiff(final Set<String> linkNames, final boolean added) {
    return new ListEntityIterable(store.getPersistentStore(), new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = new ArrayList<Entity>();
        TransientStoreSessionImpl s = session();
        if (s == null || !s.isChanged(id)) {
          return result;
        }
        EntityState before = s.original(id);
        EntityState now = s.read(id);
        for (String name : linkNames) {
          Set<PersistentEntityId> a = now == null ? new LinkedHashSet<PersistentEntityId>() : now.links(name);
          Set<PersistentEntityId> b = before.links(name);
          for (PersistentEntityId t : added ? TransientStoreSessionImpl.minus(a, b) : TransientStoreSessionImpl.minus(b, a)) {
            result.add(s.entityFor(t));
          }
        }
        return result;
      }
    });
  }

  public StackTraceElement getEntityCreationPosition() {
    TransientStoreSessionImpl s = session();
    return s == null ? null : s.getCreationPosition(id);
  }

  public String getDebugPresentation() {
    return type + "[" + id + "]";
  }

  // ---- comparison ----

  public int compareTo(Entity o) {
    return id.compareTo(o.getId());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    return o instanceof Entity && !(o instanceof ReadonlyEntity) && id.equals(((Entity) o).getId());
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return getDebugPresentation();
  }
}
