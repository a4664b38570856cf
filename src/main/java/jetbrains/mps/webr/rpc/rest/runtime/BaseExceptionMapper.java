/*
 * Common JAX-RS exception mapper. toResponse logs a warning with the exception and request URI,
 * then assembles the response from four hooks: getStatus, which subclasses must supply, and
 * getEntity, getType and getTag. By default the body is an ErrorBean with the exception message,
 * typed as UTF-8 XML, with no entity tag.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public abstract class BaseExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {
  abstract public Response.Status getStatus();

  public Response toResponse(T ex) {
    if (log.isWarnEnabled()) {
      log.warn(ex.getClass().getName() + " REST exception. "
          + ex.getMessage()
          + "\nfor URL: " + BaseApplication.getRequest().getRequestURI());
    }
    Response.ResponseBuilder builder = Response.status(getStatus());
    Object entity = getEntity(ex);
    // A null entity, or a null or empty type or tag, is left out of the response, so subclasses
    // can drop any of them by returning null.
    if (entity != null) {
      builder.entity(entity);
    }
    String type = getType();
    if (StringUtils.isNotEmpty(type)) {
      builder.type(type);
    }
    String tag = getTag();
    if (StringUtils.isNotEmpty(tag)) {
      builder.tag(tag);
    }
    return builder.build();
  }

  public Object getEntity(T ex) {
    return new ErrorBean(ex);
  }

  public String getType() {
    return MediaType.APPLICATION_XML + ";charset=UTF-8";
  }

  public String getTag() {
    return null;
  }

  protected static Log log = LogFactory.getLog(BaseExceptionMapper.class);
}
