package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Thrown for a REST call naming something that does not exist (HTTP 404); its mapper writes the message as the error body.
 */
public class RESTNotFoundException extends RuntimeException {

  public RESTNotFoundException(String message) {
    super(message);
  }
}
