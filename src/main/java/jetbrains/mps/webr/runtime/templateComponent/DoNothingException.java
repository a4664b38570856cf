package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Thrown to stop the current handler chain quietly: the error has already been reported (or there
 * is nothing to do), so the framework answers with no further response.
 */
public class DoNothingException extends RuntimeException {
  public DoNothingException() {
    super(null, null, false, false);
  }
}
