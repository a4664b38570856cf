package jetbrains.charisma.smartui.persistent;

/**
 * A query that has parse errors, so nothing can be computed from it.
 */
public class IncorrectQueryException extends RuntimeException {
  public IncorrectQueryException() {
    super("Incorrect query");
  }

  public IncorrectQueryException(String message) {
    super(message);
  }
}
