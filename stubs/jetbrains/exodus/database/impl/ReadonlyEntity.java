// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.EntityStore;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;

/**
 * A fixed, read-only state of an entity: a history version, or the state before a session's
 * changes. Its links lead to the live entities. The state before a change answers what that
 * change changed.
 */
public class ReadonlyEntity implements TransientEntity {
  private final TransientEntityStoreImpl store;
  private final EntityState state;
  private final TransientEntityChange change;

  public ReadonlyEntity(TransientEntityStoreImpl store, EntityState state) {
    this(store, state, null);
  }

  public ReadonlyEntity(TransientEntityStoreImpl store, EntityState state, TransientEntityChange change) {
    this.store = store;
    this.state = state;
    this.change = change;
  }

  /** The live entity this is a version of. */
  public TransientEntityImpl getLiveEntity() {
    return new TransientEntityImpl(store, state.id, state.type);
  }

  private static UnsupportedOperationException readonly() {
    return new UnsupportedOperationException("A read-only entity version can't be changed");
  }

  public EntityStore getStore() {
    return store;
  }

  public EntityId getId() {
    return state.id;
  }

  public String toIdString() {
    return state.id.toString();
  }

  public String getType() {
    return state.type;
  }

  public int getVersion() {
    return state.version;
  }

  public Entity getUpToDateVersion() {
    Entity live = getLiveEntity();
    return live.getUpToDateVersion();
  }

  public boolean isUpToDate() {
    return false;
  }

  public void newVersion() {
    throw readonly();
  }

  public List<Entity> getHistory() {
    List<Entity> result = new ArrayList<Entity>();
    for (EntityState s : store.getPersistentStore().getHistory(state.id)) {
      if (s.version < state.version) {
        result.add(0, new ReadonlyEntity(store, s));
      }
    }
    return result;
  }

  public Entity getNextVersion() {
    for (EntityState s : store.getPersistentStore().getHistory(state.id)) {
      if (s.version > state.version) {
        return new ReadonlyEntity(store, s);
      }
    }
    return getLiveEntity().getUpToDateVersion();
  }

  public Entity getPreviousVersion() {
    EntityState result = null;
    for (EntityState s : store.getPersistentStore().getHistory(state.id)) {
      if (s.version < state.version) {
        result = s;
      }
    }
    return result == null ? null : new ReadonlyEntity(store, result);
  }

  public void delete() {
    throw readonly();
  }

  public Comparable getProperty(String propertyName) {
    return state.properties.get(propertyName);
  }

  public void setProperty(String propertyName, Comparable value) {
    throw readonly();
  }

  public void deleteProperty(String propertyName) {
    throw readonly();
  }

  public List<String> getPropertyNames() {
    return new ArrayList<String>(state.properties.keySet());
  }

  public InputStream getBlob(String blobName) {
    byte[] b = state.blobs.get(blobName);
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public String getBlobString(String blobName) {
    byte[] b = state.blobs.get(blobName);
    return b == null ? null : new String(b, TransientEntityImpl.UTF8);
  }

  public void setBlob(String blobName, InputStream blob) {
    throw readonly();
  }

  public void setBlob(String blobName, File file) {
    throw readonly();
  }

  public void setBlobString(String blobName, String blobString) {
    throw readonly();
  }

  public void deleteBlob(String blobName) {
    throw readonly();
  }

  public void deleteBlobString(String blobName) {
    throw readonly();
  }

  public List<String> getBlobNames() {
    return new ArrayList<String>(state.blobs.keySet());
  }

  public void addLink(String linkName, Entity target) {
    throw readonly();
  }

  private List<Entity> targets(Collection<PersistentEntityId> ids) {
    List<Entity> result = new ArrayList<Entity>();
    for (PersistentEntityId t : ids) {
      String type = store.getTypeName(t);
      result.add(new TransientEntityImpl(store, t, type));
    }
    return result;
  }

  public Entity getLink(String linkName) {
    Set<PersistentEntityId> ids = state.links(linkName);
    return ids.isEmpty() ? null : targets(ids).get(0);
  }

  public EntityIterable getLinks(final String linkName) {
    return new ListEntityIterable(store.getPersistentStore(), new ListEntityIterable.Source() {
      public List<Entity> get() {
        return targets(state.links(linkName));
      }
    });
  }

  public EntityIterable getLinks(final Collection<String> linkNames) {
    return new ListEntityIterable(store.getPersistentStore(), new ListEntityIterable.Source() {
      public List<Entity> get() {
        Set<PersistentEntityId> ids = new LinkedHashSet<PersistentEntityId>();
        for (String name : linkNames) {
          ids.addAll(state.links(name));
        }
        return targets(ids);
      }
    });
  }

  public void setLink(String linkName, Entity target) {
    throw readonly();
  }

  public void deleteLink(String linkName, Entity entity) {
    throw readonly();
  }

  public void deleteLinks(String linkName) {
    throw readonly();
  }

  public void clearCaches() {
    // a fixed state has nothing cached
  }

  public List<String> getLinkNames() {
    List<String> result = new ArrayList<String>();
    for (Map.Entry<String, LinkedHashSet<PersistentEntityId>> e : state.links.entrySet()) {
      if (!e.getValue().isEmpty() && !TransientEntityImpl.isInternalLink(e.getKey())) {
        result.add(e.getKey());
      }
    }
    return result;
  }

  public long getLinksSize(String linkName) {
    return state.links(linkName).size();
  }

  public TransientStoreSession getTransientStoreSession() {
    return store.getThreadSession();
  }

  public long getSessionId() {
    TransientStoreSession s = store.getThreadSession();
    return s == null ? -1 : s.getId();
  }

  public boolean isNew() {
    return false;
  }

  public boolean isNewOrTemporary() {
    return false;
  }

  public boolean isSaved() {
    return true;
  }

  public boolean isRemoved() {
    return false;
  }

  public boolean isRemovedOrTemporary() {
    return false;
  }

  public boolean isTemporary() {
    return false;
  }

  public boolean isReadonly() {
    return true;
  }

  public boolean wasNew() {
    return false;
  }

  public boolean wasSaved() {
    return true;
  }

  public Entity getPersistentEntity() {
    return this;
  }

  public List<Pair<String, EntityIterable>> getIncomingLinks() {
    return new ArrayList<Pair<String, EntityIterable>>();
  }

  public void deleteInternal() {
    throw readonly();
  }

  /** The properties and links that the change changed. */
  private Set<String> changedNames() {
    Set<String> result = new LinkedHashSet<String>();
    if (change != null && change.getChangedPropertiesDetaled() != null) {
      result.addAll(change.getChangedPropertiesDetaled().keySet());
      result.addAll(change.getChangedLinksDetaled().keySet());
    }
    return result;
  }

  public boolean hasChanges() {
    return !changedNames().isEmpty();
  }

  public boolean hasChanges(String property) {
    return changedNames().contains(property);
  }

  public boolean hasChangesExcepting(String[] properties) {
    Set<String> names = changedNames();
    names.removeAll(Arrays.asList(properties));
    return !names.isEmpty();
  }

  private EntityIterable changedLinks(final Set<String> linkNames, final boolean added) {
    return new ListEntityIterable(store.getPersistentStore(), new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = new ArrayList<Entity>();
        for (String name : linkNames) {
          LinkChange l = changedNames().contains(name) ? change.getChangedLinksDetaled().get(name) : null;
          if (l != null) {
            result.addAll(added ? l.getAddedEntities() : l.getRemovedEntities());
          }
        }
        return result;
      }
    });
  }

  public EntityIterable getAddedLinks(String name) {
    return changedLinks(java.util.Collections.singleton(name), true);
  }

  public EntityIterable getRemovedLinks(String name) {
    return changedLinks(java.util.Collections.singleton(name), false);
  }

  public EntityIterable getAddedLinks(Set<String> linkNames) {
    return changedLinks(linkNames, true);
  }

  public EntityIterable getRemovedLinks(Set<String> linkNames) {
    return changedLinks(linkNames, false);
  }

  public StackTraceElement getEntityCreationPosition() {
    return null;
  }

  public String getDebugPresentation() {
    return state.type + "[" + state.id + "] v" + state.version;
  }

  public void markAsTemporary() {
    throw readonly();
  }

  public int compareTo(Entity o) {
    int result = state.id.compareTo(o.getId());
    return result != 0 ? result : state.version - o.getVersion();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ReadonlyEntity && ((ReadonlyEntity) o).state.id.equals(state.id) && ((ReadonlyEntity) o).state.version == state.version;
  }

  @Override
  public int hashCode() {
    return state.id.hashCode() * 31 + state.version;
  }

  @Override
  public String toString() {
    return getDebugPresentation();
  }
}
