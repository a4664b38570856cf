// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A persistent enum constant: one entity of its type, found by the constant's name kept in the
 * property NAME_PROPERTY. get() makes the entity, and fills it by update(), when it is missing.
 */
public abstract class EnumConst {
  public static final String NAME_PROPERTY = "__ENUM_CONST_NAME__";

  private final String name;
  private final String entityType;
  private final Container container;
  private volatile PersistentEntityId id;

  public EnumConst(String name, String entityType, Container container) {
    this.name = name;
    this.entityType = entityType;
    this.container = container;
  }

  public String getName() {
    return name;
  }

  public String getEntityType() {
    return entityType;
  }

  public Container getContainer() {
    return container;
  }

  /** Fills a newly made entity of this constant. */
  public abstract void update(Entity instance);

  public Entity get() {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      throw new IllegalStateException("Enum constant " + entityType + "." + name + " can be read only inside a transient session");
    }
    if (id != null) {
      Entity e = session.getEntity(id);
      if (e != null) {
        return e;
      }
    }
    for (Entity e : session.find(entityType, NAME_PROPERTY, name)) {
      if (e.getType().equals(entityType)) {
        id = (PersistentEntityId) e.getId();
        return e;
      }
    }
    Entity e = session.newEntity(entityType);
    e.setProperty(NAME_PROPERTY, name);
    update(e);
    id = (PersistentEntityId) e.getId();
    return e;
  }

  @Override
  public String toString() {
    return entityType + "." + name;
  }

  /** The constants of one persistent enum type. */
  public abstract static class Container {
    public abstract EnumConst[] getAll();

    public abstract void initStaticVariables();

    public abstract Container[] getReferencedEnums();
  }
}
