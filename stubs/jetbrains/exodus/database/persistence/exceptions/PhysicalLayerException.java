// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.persistence.exceptions;

/** A failure of the storage layer below the entities. */
public class PhysicalLayerException extends RuntimeException {
  public PhysicalLayerException(String message) {
    super(message);
  }

  public PhysicalLayerException(Throwable cause) {
    super(cause);
  }

  public PhysicalLayerException(String message, Throwable cause) {
    super(message, cause);
  }
}
