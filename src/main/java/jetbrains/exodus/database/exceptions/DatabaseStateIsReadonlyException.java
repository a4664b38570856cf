package jetbrains.exodus.database.exceptions;

/**
 * A change was tried while the database, or the session, accepts reads only.
 */
public class DatabaseStateIsReadonlyException extends EntityStoreException {

  public DatabaseStateIsReadonlyException(String message) {
    super(message);
  }
}
