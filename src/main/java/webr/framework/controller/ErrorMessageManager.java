package webr.framework.controller;

/**
 * The messages an event answer shows on the page (JsResponseFactory.getShowErrorMessagesResponse),
 * each tied, when it names one, to the form input it is about.
 */
public final class ErrorMessageManager {
  private ErrorMessageManager() {
  }

  public enum Severity {
    ERROR,
    INFO
  }

  public static class Message {
    private final String text;
    private final Severity severity;
    private final String inputName;
    private final String propertyName;

    public Message(String text, Severity severity, String inputName) {
      this(text, severity, inputName, null);
    }

    public Message(String text, Severity severity, String inputName, String propertyName) {
      this.text = text;
      this.severity = severity;
      this.inputName = inputName;
      this.propertyName = propertyName;
    }

    public String getText() {
      return text;
    }

    public Severity getSeverity() {
      return severity;
    }

    /**
     * The full name of the input the message is about, or null for a message of the page.
     */
    public String getInputName() {
      return inputName;
    }

    /**
     * The entity property that failed validation, or null.
     */
    public String getPropertyName() {
      return propertyName;
    }
  }
}
