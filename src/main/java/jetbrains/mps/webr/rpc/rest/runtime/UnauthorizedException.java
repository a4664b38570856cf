package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Thrown for a REST call made without a logged-in user (HTTP 401); its mapper writes the message as the error body.
 */
public class UnauthorizedException extends RuntimeException {

  public UnauthorizedException(String message) {
    super(message);
  }
}
