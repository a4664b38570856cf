package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.exodus.database.Entity;

/**
 * A problem found in a query, shown to the user above the results.
 */
public class ParseError {
  private final String message;

  public ParseError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  /**
   * The message as seen from the given project (may be null).
   */
  public String getMessage(Entity project) {
    return getMessage();
  }

  public String toString() {
    return getMessage();
  }
}
