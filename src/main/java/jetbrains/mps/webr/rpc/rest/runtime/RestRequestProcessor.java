/*
 * Hands requests whose first URI element is "rest" to the Jersey WebComponent held by the
 * restResourceContainer bean. processRequest rebuilds two URIs from the servlet request: the base
 * URI (context path, servlet path and that first element) and the full request URI with a query
 * rebuilt from the parsed parameters. Jersey then writes straight to the servlet response, and the
 * method returns an empty action so the framework adds nothing. Any failure is logged and rethrown
 * unchecked.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.container.ContainerException;
import com.sun.jersey.api.uri.UriComponent;
import com.sun.jersey.spi.container.servlet.WebComponent;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class RestRequestProcessor implements RequestProcessor {
  /**
   * Writes nothing, because Jersey has already written the whole response by the time this is
   * returned.
   */
  private static ResponseAction EMPTY = new ResponseAction() {
    public void doAction(HttpServletResponse res) throws IOException {
    }
  };

  public boolean isApplicable(RequestUri requestUri) {
    String controller = requestUri.getElement(0);
    String restController = "rest";
    // Matches "rest" in any letter case, e.g. "REST" or "Rest"; a null first element is not
    // applicable.
    return controller == restController || controller != null && controller.equalsIgnoreCase(restController);
  }

  private Map<RequestProcessor, String> dependentRequestProcessors;

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  private WebComponent webComponent;

  public ResponseAction processRequest(RequestUri _requestUri) {
    RestResourceContainer resourceContainer = (RestResourceContainer) ServiceLocator.getBean("restResourceContainer");
    // Refreshed on every request, but the container builds its component only once, so each
    // request gets the same object.
    webComponent = resourceContainer.getWebComponent();

    try {
      HttpServletRequest servletRequest = BaseApplication.getRequest();
      HttpServletResponse servletResponse = BaseApplication.getResponse();

      URI baseUri = null;
      URI requestUri = null;

      String servletPath = servletRequest.getPathInfo();
      StringBuffer requestURL = servletRequest.getRequestURL();
      String requestURI = servletRequest.getRequestURI();

      // A missing or empty path info counts as "/"; after this servletPath is non-null, so
      // decodedBasePath below takes its first branch.
      final boolean checkPath = servletPath == null || (servletPath.length() == 0);
      if (checkPath) {
        servletPath = "/";
      }

      // Adds a trailing slash to both URL and URI when missing, e.g. /app/rest/issues becomes
      // /app/rest/issues/.
      if (!servletRequest.getRequestURI().endsWith("/")) {
        requestURL.append("/");
        requestURI += "/";
      }

      UriBuilder absoluteUriBuilder = UriBuilder.fromUri(requestURL.toString());
      // E.g. context /app, servlet path /web and first element rest give /app/web/rest/, the base
      // Jersey resolves resource paths against.
      String decodedBasePath = ((servletPath !=null)
          ? servletRequest.getContextPath() + servletRequest.getServletPath() + "/" + _requestUri.getElement(0) + "/"
          : servletRequest.getContextPath() + "/" + _requestUri.getElement(0) + "/");
      // The base path must need no percent-encoding: a context path containing a space, for
      // instance, encodes differently and the request fails with ContainerException.
      String encodedBasePath = UriComponent.encode(decodedBasePath, UriComponent.Type.PATH);
      if (!decodedBasePath.equals(encodedBasePath)) {
        throw new ContainerException("The servlet context path and/or the servlet path contain characters " +
            "that are percent encoded");
      }
      // replacePath keeps scheme, host and port from the request URL, so both URIs share them.
      baseUri = absoluteUriBuilder.replacePath(encodedBasePath).build();

      StringBuilder builder = new StringBuilder();
      Enumeration e = servletRequest.getParameterNames();
      // Rebuilds the query from the parsed parameters with UTF-8 encoded names and values, e.g. a=1
      // and b="x y" give "a=1&b=x+y". No parameters give an empty query.
      for (boolean first = true; e.hasMoreElements(); ) {
        String name = (String) e.nextElement();
        String[] values = servletRequest.getParameterValues(name);
        if (values != null) {
          for (String v : values) {
            if (first) {
              first = false;
            } else {
              builder.append('&');
            }
            builder.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
          }
        }
      }
      String queryParameters = builder.toString();
      // The same builder is reused, so its path is replaced again; the rebuilt query replaces the
      // URL's own.
      requestUri = absoluteUriBuilder.
          replacePath(requestURI).
          replaceQuery(queryParameters).build();

      // Jersey matches the resource, runs it and writes status, headers and body to
      // servletResponse.
      webComponent.service(baseUri, requestUri, servletRequest, servletResponse);
    } catch (Exception e) {
      if(log.isErrorEnabled()){
        log.error("Error while rest request processing", e);
      }
      throw new RuntimeException(e);
    }

    return EMPTY;
  }


  protected static Log log = LogFactory.getLog(RestRequestProcessor.class);
}
