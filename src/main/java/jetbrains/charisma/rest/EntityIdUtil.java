package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Finds an entity of a type by the id text Entity.toIdString gives; null for malformed text, a
 * removed entity or another type.
 */
class EntityIdUtil {
  private EntityIdUtil() {
  }

  static Entity find(String idString, String entityType) {
    try {
      EntityId id = DnqUtils.getCurrentTransientSession().toEntityId(idString);
      Entity e = DnqUtils.getCurrentTransientSession().getEntity(id);
      if (EntityOperations.equals(e, null) || EntityOperations.isRemoved(e) || !(DnqUtils._instanceOf(e, entityType))) {
        return null;
      }
      return e;
    } catch (RuntimeException ex) {
      return null;
    }
  }
}
