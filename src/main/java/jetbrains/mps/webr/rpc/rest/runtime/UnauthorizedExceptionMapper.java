/*
 * Maps UnauthorizedException to an HTTP 401 response with the base mapper's default XML error
 * body.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class UnauthorizedExceptionMapper extends BaseExceptionMapper<UnauthorizedException> {
  public Response.Status getStatus() {
    return Response.Status.UNAUTHORIZED;
  }
}
