package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Thrown when a REST call would create something whose name is taken (HTTP 409).
 */
public class RESTAlreadyExistsException extends RuntimeException {
  public RESTAlreadyExistsException(String what, String name) {
    super(what + " [" + name + "] already exists.");
  }
}
