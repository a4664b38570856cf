/*
 * Static helpers for controller code that read event data from the request bound through
 * BaseApplication. They convert parameter strings to typed values with CentralManager's
 * TypeConvertManager and build redirect or default response actions from ResponseFactory.
 * Conversion failures become EventParameterException or LabeledInputException, which carry the
 * parameter name.
 */
package webr.framework.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.core.util.StringInterner;
import jetbrains.mps.webr.runtime.converter.ConvertException;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.exception.EventParameterException;
import webr.framework.controller.exception.LabeledInputException;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public final class ControllerOperations {
  private static final Log log = LogFactory.getLog(ControllerOperations.class);

  private ControllerOperations() {
  }

  /**
   * Falls back to "not found" both when no request is bound and when the "event_" parameter is
   * absent.
   */
  public static String getEventName() {
    HttpServletRequest servletRequest = BaseApplication.getRequest();
    String eventName = null;
    if (servletRequest != null) {
      eventName = servletRequest.getParameter("event_");
    }
    if (eventName == null) {
      eventName = "not found";
    }
    return StringInterner.intern(eventName);
  }

  public static <T> T getEventParameter(String parameterName, Class<T> parameterType) {
    // A request attribute of that name wins over the parameter and is cast without any type check.
    T param = (T) getAttribute(parameterName);
    if (param != null) {
      return param;
    }
    String valueAsString = getParameter(parameterName);
    try {
      return (T) BaseApplication.getCentralManager().getTypeConvertManager().fromString(valueAsString, parameterType.getName());
    } catch (ConvertException e) {
      // The exception carries the name, the target type and the raw string so the caller can
      // report the bad input.
      throw new EventParameterException("Parameter [" + parameterName + "] has incorrect format", e, parameterName, parameterType.getName(), valueAsString);
    }
  }

  public static <T> T getLabeledInputValue(String name, Class<T> parameterType) {
    // Upload types skip string conversion and come from the upload processor.
    if (DiskFileItem.class.isAssignableFrom(parameterType)) {
      return (T) FileUploadRequestProcessor.getFileItem(name);
    }
    String valueAsString = getParameter(name);
    String parameterTypeName = parameterType.getName();
    try {
      return (T) BaseApplication.getCentralManager().fromIdString(valueAsString, parameterTypeName);
    } catch (ConvertException e) {
      throw new LabeledInputException(e, name);
    }
  }

  public static <T> List<T> getLabeledInputValues(String name, Class<T> parameterType, boolean commaSeparatedValues) {
    List<T> result = new ArrayList<T>();
    String parameterTypeName = parameterType.getName();
    String[] valuesAsString;
    if (!commaSeparatedValues) {
      valuesAsString = getParameterValues(name);
      if (valuesAsString == null) return result;
    } else {
      // Each posted value may hold several (a list's order, or one ticked item per value).
      String[] valuesAsCommaSeparatedStrings = getParameterValues(name);
      if (valuesAsCommaSeparatedStrings == null) return result;
      // For example, posted values "a,b" and "c" join to "a,b,c" and split into a, b and c.
      // Trailing empty pieces are dropped by split.
      valuesAsString = StringUtils.join(valuesAsCommaSeparatedStrings, ",").split(",");
    }
    for (String value : valuesAsString) {
      try {
        T v = (T) BaseApplication.getCentralManager().fromIdString(value, parameterTypeName);
        // Values that convert to null are left out, and the first value that fails aborts the
        // whole list.
        if (v != null) {
          result.add(v);
        }
      } catch (ConvertException e) {
        throw new LabeledInputException(e, name);
      }
    }
    return result;
  }

  static String getParameter(String parameterName) {
    return StringInterner.intern(BaseApplication.getRequest().getParameter(parameterName));
  }

  static Object getAttribute(String parameterName) {
    return BaseApplication.getRequest().getAttribute(parameterName);
  }

  static String[] getParameterValues(String parameterName) {
    return BaseApplication.getRequest().getParameterValues(parameterName);
  }

  /**
   * Unlike getEventName, this needs a bound request.
   */
  public static String getEventSource() {
    String eventSource = BaseApplication.getRequest().getParameter("event_source");
    if (eventSource == null) {
      eventSource = "not found";
    }
    return StringInterner.intern(eventSource);
  }

  public static ResponseAction getRedirectResponseAction(String url) {
    log.debug("Response: redirect to " + url);
    return ResponseFactory.getInstance().getRedirectResponse(url);
  }

  public static ResponseAction getRedirectSelfResponseAction() {
    return ResponseFactory.getInstance().getRedirectSelfResponse();
  }

  public static ResponseAction getRedirectToRootResponseAction() {
    // Redirects to the root URI from UrlUtil.
    return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getRootURI());
  }

  public static ResponseAction getDefaultResponseAction() {
    return ResponseFactory.getInstance().getDefaultResponse();
  }
}
