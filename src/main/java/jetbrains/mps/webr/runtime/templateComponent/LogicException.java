package jetbrains.mps.webr.runtime.templateComponent;

/**
 * A failure of the application's own rules. Its message is meant for the user: in an event request
 * ExceptionHandlingUtil shows it as an error message.
 */
public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }

  public LogicException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public LogicException(String message, Throwable cause) {
    super(message, cause);
  }
}
