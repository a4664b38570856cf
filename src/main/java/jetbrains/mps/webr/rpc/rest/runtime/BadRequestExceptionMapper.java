/*
 * Maps BadRequestException to an HTTP 400 response, using the base mapper's default XML error
 * body.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class BadRequestExceptionMapper extends BaseExceptionMapper<BadRequestException> {

  public Response.Status getStatus() {
    return Response.Status.BAD_REQUEST;
  }

}
