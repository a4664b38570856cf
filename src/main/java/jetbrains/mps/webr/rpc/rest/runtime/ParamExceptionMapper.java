/*
 * Maps ParamException to a response. When the exception has a cause whose class has a mapper
 * registered in the restResourceContainer bean, that mapper builds the response; otherwise the
 * base logic gives HTTP 400 with a hand-built XML body naming the parameter.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.ParamException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
public class ParamExceptionMapper extends BaseExceptionMapper<ParamException> {
  @Override
  public Response toResponse(ParamException exception) {
    Throwable throwable = exception.getCause();
    if (throwable != null) {
      if (log.isWarnEnabled()) {
        log.warn("Exception while processing rest request", exception);
      }
      RestResourceContainer resourceContainer = (RestResourceContainer) ServiceLocator.getBean("restResourceContainer");
      // The lookup is by the cause's exact class, so a subclass of a registered exception falls
      // through to the default 400 below.
      ExceptionMapper exceptionMapper = MapSequence.fromMap(resourceContainer.getExceptionMappers()).get(throwable.getClass());
      if (exceptionMapper != null) {
        return exceptionMapper.toResponse(throwable);
      }
    }
    return super.toResponse(exception);
  }

  public Response.Status getStatus() {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(ParamException exception) {
    // Only the message is XML-escaped, e.g. parameter id with message x<y gives <error><param
    // name="id"/><cause>x&lt;y</cause></error>.
    return String.format("<error><param name=\"%s\"/><cause>%s</cause></error>", exception.getParameterName(), StringEscapeUtils.escapeXml(exception.getMessage()));
  }

  protected static Log log = LogFactory.getLog(ParamExceptionMapper.class);
}
