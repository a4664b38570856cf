package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Thrown for a REST call the user has no rights for (HTTP 403); its mapper writes the message as the error body.
 */
public class ForbiddenException extends RuntimeException {
  public ForbiddenException() {
  }

  public ForbiddenException(String message) {
    super(message);
  }
}
