/*
 * Jersey resource configuration filled through setters with resource objects, string reader
 * providers and exception mappers, each added as a singleton; the exception mappers are also kept
 * in a map keyed by exception class, which ParamExceptionMapper reads. getWebComponent builds one
 * WebComponent over this configuration on its first call and returns it afterwards. The component
 * takes its servlet name, init parameters and context from BaseApplication.getServlet() during
 * init, so the first call must come when that servlet is available.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.StringReaderProvider;
import com.sun.jersey.spi.container.servlet.WebComponent;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.ext.ExceptionMapper;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import webr.framework.controller.BaseApplication;

public class RestResourceContainer extends DefaultResourceConfig {

  public void setRestResources(List<RestResource> restResources) {
    this.getSingletons().addAll(restResources);
  }

  public void setStringReaderProviders(List<StringReaderProvider> stringReaderProviders) {
    this.getSingletons().addAll(stringReaderProviders);
  }

  public void setExceptionMappers(Map<Class, ExceptionMapper> exceptionMappers) {
    this.exceptionMappers = exceptionMappers;
    this.getSingletons().addAll(Sequence.fromIterable(MapSequence.fromMap(exceptionMappers).values()).toListSequence());
  }

  /**
   * volatile lets the double-checked locking in getWebComponent publish a fully built component to
   * other threads.
   */
  private volatile WebComponent webComponent;
  /**
   * Empty insertion-ordered map until setExceptionMappers replaces it with the caller's map.
   */
  private Map<Class, ExceptionMapper> exceptionMappers = MapSequence.fromMap(new LinkedHashMap(16, (float) 0.75, false));


  public WebComponent getWebComponent() {
    // The outer check skips locking once the component exists; the inner one stops two threads
    // that both saw null from each creating one.
    if (this.webComponent == null) {
      synchronized (this) {
        if (this.webComponent == null) {
          this.webComponent = this.createWebComponent();
        }
      }
    }
    return this.webComponent;
  }

  private WebComponent createWebComponent() {
    WebComponent webComponent = new WebComponent(this);
    // disabling Jersey logging
    Logger jaxrsApplicationImplLogger = Logger.getLogger("com.sun.jersey.server.impl.application.WebApplicationImpl");
    // Set before init, so messages this logger writes during initialization are suppressed too.
    jaxrsApplicationImplLogger.setLevel(Level.OFF);

    try {
      // Each method asks BaseApplication.getServlet() when called rather than holding values, so
      // the servlet must be reachable during init.
      webComponent.init(new WebConfig() {
        public WebConfig.ConfigType getConfigType() {
          return WebConfig.ConfigType.ServletConfig;
        }

        public String getName() {
          return BaseApplication.getServlet().getServletName();
        }

        public String getInitParameter(String parameterName) {
          return BaseApplication.getServlet().getInitParameter(parameterName);
        }

        public Enumeration getInitParameterNames() {
          return BaseApplication.getServlet().getInitParameterNames();
        }

        public ServletContext getServletContext() {
          return BaseApplication.getServlet().getServletContext();
        }

        // Makes Jersey use this container, with the resources and providers added by the setters.
        @Override
        public ResourceConfig getDefaultResourceConfig(Map<String, Object> properties) {
          return RestResourceContainer.this;
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // disabling Jersey logging
    Logger webComponentLogger = Logger.getLogger("com.sun.jersey.spi.container.servlet.WebComponent");
    // Set only after init, so this logger's output during initialization is not suppressed.
    webComponentLogger.setLevel(Level.OFF);
    return webComponent;
  }

  /**
   * Returns the live map, not a copy; ParamExceptionMapper looks mappers up in it on each request.
   */
  public Map<Class, ExceptionMapper> getExceptionMappers() {
    return exceptionMappers;
  }

}
