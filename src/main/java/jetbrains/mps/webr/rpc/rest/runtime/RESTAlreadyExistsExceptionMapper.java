/*
 * Maps RESTAlreadyExistsException to an HTTP 409 Conflict response with the base mapper's default
 * XML error body.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class RESTAlreadyExistsExceptionMapper extends BaseExceptionMapper<RESTAlreadyExistsException> {

  public Response.Status getStatus() {
    return Response.Status.CONFLICT;
  }
}
