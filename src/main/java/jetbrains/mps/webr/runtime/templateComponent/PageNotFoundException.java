package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Thrown while a page is built when what its parameters name does not exist; the page request is
 * answered as not found, with this message.
 */
public class PageNotFoundException extends RuntimeException {
  public PageNotFoundException(String message) {
    super(message);
  }
}
