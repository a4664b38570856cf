/*
 * Describes one broken data rule: a technical message, the text users see, and optionally the
 * entity and the field it concerns. The shorter constructors fill in the parts they don't take.
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/**
 * One broken data rule. It carries a technical message, the message users see, and the entity
 * field it is about, if any.
 */
public class DataIntegrityViolationException extends EntityStoreException {

  private final String displayMessage;
  private final TransientEntity entity;
  private final EntityFieldHandler entityFieldHandler;

  public DataIntegrityViolationException(String message) {
    // With only a message, users see that same text, and no entity or field is named.
    this(message, message, null, null);
  }

  public DataIntegrityViolationException(String message, String displayMessage, TransientEntity entity) {
    this(message, displayMessage, entity, null);
  }

  public DataIntegrityViolationException(String message, String displayMessage, TransientEntity entity, String fieldName) {
    super(message);
    this.displayMessage = displayMessage;
    this.entity = entity;
    // A field handler is made only when an entity is given; its field name is null when the
    // three-argument constructor was used.
    this.entityFieldHandler = entity == null ? null : EntityFieldHandler.create(entity.getId(), fieldName);
  }

  public String getDisplayMessage() {
    return displayMessage;
  }

  public TransientEntity getEntity() {
    return entity;
  }

  public EntityFieldHandler getEntityFieldHandler() {
    return entityFieldHandler;
  }
}
