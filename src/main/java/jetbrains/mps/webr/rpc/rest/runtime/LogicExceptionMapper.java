/*
 * Maps LogicException to HTTP 400 with an ErrorBean body, and logs the full exception with its
 * stack trace at error level while building the entity. That log goes to this class's own logger;
 * the base warning still uses BaseExceptionMapper's.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogicExceptionMapper extends BaseExceptionMapper<LogicException> {

  public Response.Status getStatus() {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(LogicException ex) {
    if(log.isErrorEnabled()) {
      log.error("LogicException while processing rest request", ex);
    }
    return new ErrorBean(ex);
  }

  protected static Log log = LogFactory.getLog(LogicExceptionMapper.class);
}
