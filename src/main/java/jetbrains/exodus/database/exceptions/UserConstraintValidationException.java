package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/**
 * A rule of the application's own, broken; the message is shown to the user as it is.
 */
public class UserConstraintValidationException extends DataIntegrityViolationException {

  public UserConstraintValidationException(String message) {
    super(message);
  }

  public UserConstraintValidationException(String message, TransientEntity entity) {
    super(message, message, entity);
  }
}
