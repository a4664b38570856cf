/*
 * Maps ForbiddenException to an HTTP 403 response with the base mapper's default XML error body.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ForbiddenExceptionMapper extends BaseExceptionMapper<ForbiddenException> {

  public Response.Status getStatus() {
    return Response.Status.FORBIDDEN;
  }
}
