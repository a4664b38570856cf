/*
 * Maps ConstraintsValidationException to HTTP 400; overriding getEntity makes the call bind to
 * ErrorBean's constructor that joins every violation's message, not the generic Throwable one.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;

public class ConstraintsValidationExceptionMapper extends BaseExceptionMapper<ConstraintsValidationException> {

  public Response.Status getStatus() {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(ConstraintsValidationException ex) {
    return new ErrorBean(ex);
  }
}
