/*
 * Base unchecked exception of the entity store; its four constructors pass the message and cause
 * straight through to RuntimeException.
 */
package jetbrains.exodus.database.exceptions;

/**
 * Base of the entity store's runtime exceptions.
 */
public class EntityStoreException extends RuntimeException {

  public EntityStoreException() {
  }

  public EntityStoreException(String message) {
    super(message);
  }

  public EntityStoreException(String message, Throwable cause) {
    super(message, cause);
  }

  public EntityStoreException(Throwable cause) {
    super(cause);
  }
}
