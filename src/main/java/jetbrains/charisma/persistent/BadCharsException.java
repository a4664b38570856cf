/*
 * A property validation error for an entity property that holds restricted characters. It carries
 * those characters and a user-facing message built from the property's display name.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;

public class BadCharsException extends SimplePropertyValidationException {
  private String restrictedChars;

  public BadCharsException(TransientEntity entity, String propertyName, String displayPropertyName, String restrictedChars) {
    super(propertyName + " contains " + restrictedChars, buildMessage(displayPropertyName, restrictedChars), entity, propertyName);
    this.restrictedChars = restrictedChars;
  }

  public String getRestrictedChars() {
    return restrictedChars;
  }

  private static String buildMessage(String displayPropertyName, String restrictedChars) {
    // Example: display name Login and restrictedChars "/<" give: Login shouldn't contain
    // characters "/<". With a single character the trailing s is dropped.
    return new StringBuilder().append(displayPropertyName).append(" shouldn't contain character").append(restrictedChars.length() > 1 ? "s" : "").append(" \"").append(restrictedChars).append("\"").toString();
  }
}
