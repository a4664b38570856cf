/*
 * Maps RESTNotFoundException to an HTTP 404 Not Found response with the base mapper's default XML
 * error body.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class RESTNotFoundExceptionMapper extends BaseExceptionMapper<RESTNotFoundException> {

  public Response.Status getStatus() {
    return Response.Status.NOT_FOUND;
  }
}
