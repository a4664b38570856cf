package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Thrown for a request the REST API can't serve (HTTP 400); its mapper writes the message as the error body.
 */
public class BadRequestException extends RuntimeException {

  public BadRequestException(String message) {
    super(message);
  }
}
