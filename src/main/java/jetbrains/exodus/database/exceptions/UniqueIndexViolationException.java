package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/**
 * Another entity of the same type already has this value of a unique property.
 */
public class UniqueIndexViolationException extends SimplePropertyValidationException {

  private final Object value;

  public UniqueIndexViolationException(TransientEntity entity, String propertyName, Object value) {
    super("Unique property '" + propertyName + "' of " + entity.getType() + " already has value '" + value + "'", "The value '" + value + "' of " + propertyName + " is already used", entity, propertyName);
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
