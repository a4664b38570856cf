package jetbrains.mps.webr.runtime.converter;

/**
 * A value could not be turned into the asked type. The display message is what the page shows
 * next to the input.
 */
public class ConvertException extends RuntimeException {
  private final String displayMessage;

  public ConvertException(String message) {
    this(message, message, null);
  }

  public ConvertException(String message, String displayMessage, Throwable cause) {
    super(message, cause);
    this.displayMessage = displayMessage;
  }

  public String getDisplayMessage() {
    return displayMessage;
  }
}
