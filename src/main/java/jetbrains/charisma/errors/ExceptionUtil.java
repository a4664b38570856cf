package jetbrains.charisma.errors;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of an exception for the error page and the error report: a one-line message and the full
 * stack trace.
 */
public class ExceptionUtil {
  private ExceptionUtil() {
  }

  /**
   * The message of the innermost cause that has one, after its class name; the class name alone
   * when none has a message.
   */
  public static String getMessage(Throwable throwable) {
    if (throwable == null) {
      return "";
    }
    Throwable withMessage = throwable;
    for (Throwable t = throwable; t != null && t.getCause() != t; t = t.getCause()) {
      if (t.getMessage() != null) {
        withMessage = t;
      }
      if (t.getCause() == null) {
        break;
      }
    }
    String message = withMessage.getMessage();
    return withMessage.getClass().getName() + (message == null ? "" : ": " + message);
  }

  public static String stackTraceToString(Throwable throwable) {
    if (throwable == null) {
      return "";
    }
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
