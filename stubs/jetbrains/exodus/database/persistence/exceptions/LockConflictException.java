// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.persistence.exceptions;

/** A transaction could not get what another one holds; the work may be tried again. */
public class LockConflictException extends PhysicalLayerException {
  public LockConflictException(String message) {
    super(message);
  }
}
