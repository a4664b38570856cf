/*
 * A broken rule about one property's value. The property name is also passed up as the field name,
 * so the error is tied to that field of the entity.
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/**
 * A property value that breaks a rule for that property.
 */
public class SimplePropertyValidationException extends DataIntegrityViolationException {

  private final String propertyName;

  public SimplePropertyValidationException(String message, String displayMessage, TransientEntity entity, String propertyName) {
    super(message, displayMessage, entity, propertyName);
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }
}
