package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.EntityId;

/**
 * The entity worked on has been removed from the database, e.g. by another session.
 */
public class EntityRemovedInDatabaseException extends EntityStoreException {

  public EntityRemovedInDatabaseException(String entityType, EntityId id) {
    super("Object (" + entityType + ") was removed from the database by another user or process.");
  }
}
