// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import jetbrains.exodus.database.PersistentEntityId;

/**
 * The stored state of one entity: properties, blobs and links by name. A committed state is never
 * changed in place; sessions work on copies.
 */
public final class EntityState implements Serializable {
  private static final long serialVersionUID = 1L;

  public final String type;
  public final PersistentEntityId id;
  public int version;
  public final LinkedHashMap<String, Comparable> properties = new LinkedHashMap<String, Comparable>();
  public final LinkedHashMap<String, byte[]> blobs = new LinkedHashMap<String, byte[]>();
  public final LinkedHashMap<String, LinkedHashSet<PersistentEntityId>> links = new LinkedHashMap<String, LinkedHashSet<PersistentEntityId>>();

  public EntityState(String type, PersistentEntityId id) {
    this.type = type;
    this.id = id;
  }

  public EntityState copy() {
    return copyAs(type);
  }

  public EntityState copyAs(String newType) {
    EntityState result = new EntityState(newType, id);
    result.version = version;
    result.properties.putAll(properties);
    result.blobs.putAll(blobs);
    for (Map.Entry<String, LinkedHashSet<PersistentEntityId>> e : links.entrySet()) {
      result.links.put(e.getKey(), new LinkedHashSet<PersistentEntityId>(e.getValue()));
    }
    return result;
  }

  public LinkedHashSet<PersistentEntityId> links(String name) {
    LinkedHashSet<PersistentEntityId> result = links.get(name);
    return result == null ? new LinkedHashSet<PersistentEntityId>() : result;
  }

  public LinkedHashSet<PersistentEntityId> linksForUpdate(String name) {
    LinkedHashSet<PersistentEntityId> result = links.get(name);
    if (result == null) {
      result = new LinkedHashSet<PersistentEntityId>();
      links.put(name, result);
    }
    return result;
  }
}
