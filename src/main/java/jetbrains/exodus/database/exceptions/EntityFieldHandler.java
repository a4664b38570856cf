package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.EntityId;

/**
 * Names one field of one entity, so an error about that field can be shown beside the input bound
 * to it. Two handlers for the same entity and field are equal.
 */
public class EntityFieldHandler<T> {

  private final EntityId entityId;
  private final String fieldName;

  public EntityFieldHandler(EntityId entityId, String fieldName) {
    this.entityId = entityId;
    this.fieldName = fieldName;
  }

  public static <T> EntityFieldHandler<T> create(EntityId entityId, String fieldName) {
    return new EntityFieldHandler<T>(entityId, fieldName);
  }

  public EntityId getEntityId() {
    return entityId;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EntityFieldHandler)) {
      return false;
    }
    EntityFieldHandler other = (EntityFieldHandler) o;
    return (entityId == null ? other.entityId == null : entityId.equals(other.entityId)) && (fieldName == null ? other.fieldName == null : fieldName.equals(other.fieldName));
  }

  @Override
  public int hashCode() {
    return (entityId == null ? 0 : entityId.hashCode()) * 31 + (fieldName == null ? 0 : fieldName.hashCode());
  }

  @Override
  public String toString() {
    return entityId + "." + fieldName;
  }
}
