/*
 * Builds a Jetty Server from an XML configuration, either a file or the bundled standalone.xml
 * resource, then sets or reads the port of its first connector. addApp attaches web apps in one of
 * two ways: as the server's single handler, or, after enableDynamicHandlers, inside a
 * ContextHandlerCollection that also accepts contexts while running. The shared static log is
 * created lazily by addApp, removeApp, start or stop.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

public class WebServer {
  public static Log log;
  /**
   * Set on each added context as its maximum form content size.
   */
  public static int MAX_FORM_SIZE = 5000000;

  private Server server;
  private HandlerCollection handlerCollection;
  private int port;

  // configFileName: Jetty XML configuration file; the bundled standalone.xml is used when empty
  public WebServer(int port, String configFileName) throws Exception {
    this.port = port;
    createHttpServer(configFileName);
  }

  public WebServer(int port) throws Exception {
    this(port, null);
  }

  public Server getServer() {
    return server;
  }

  public void addApp(WebApp app) {
    createLogIfNotExists();
    WebAppContext context = app.getWac();

    context.setMaxFormContentSize(MAX_FORM_SIZE);

    // In single-handler mode the context replaces any previous handler, so a second addApp before
    // start drops the first app.
    if (handlerCollection == null) {
      // Replacing the handler of a running server is refused; only collection mode accepts
      // contexts after start.
      if (server.isStarted()) {
        throw new IllegalStateException("Can't add dynamic handler. Call enableDynamicHandlers() before starting server.");
      }
      server.setHandler(context);
    } else {
      handlerCollection.addHandler(context);
    }
    log.info("Added app context to handlers " + context);
  }

  public void removeApp(WebApp app) {
    createLogIfNotExists();
    WebAppContext context = app.getWac();
    if (handlerCollection != null) {
      handlerCollection.removeHandler(context);
    } else {
      Handler old = server.getHandler();
      // In single-handler mode only the context currently installed can be removed. Any other
      // context is logged and raises an IllegalAccessError.
      if (context.equals(old)) {
        server.setHandler(null);
      } else {
        IllegalAccessError e = new IllegalAccessError("Can't removed unknown context");
        log.error("Unknown context " + context, e);
        throw e;
      }
    }
    log.info("App context removed " + context);
  }


  public void start() throws Exception {
    createLogIfNotExists();
    try {
      server.start();
      log.info("Start complete");
    } catch (Exception e) {
      log.error("Can't start server", e);
      // On a failed start the server is stopped before the exception is rethrown.
      server.stop();
      throw e;
    } catch (Throwable e) {
      throw e;
    }
  }

  public void stop() {
    createLogIfNotExists();

    // Stop failures are only logged, so callers of stop never see an exception.
    try {
      server.stop();
    } catch (Exception e) {
      log.error("Can't stop server", e);
    }
  }

  // called before start server
  public void enableDynamicHandlers() {
    // Must run before start and before addApp. It replaces the server's handler, so a context
    // added earlier in single-handler mode is discarded.
    handlerCollection = new ContextHandlerCollection();
    server.setHandler(handlerCollection);
  }


  public String getLocalBrowserURL(WebApp app) {
    return "http://localhost:" + port + "/" + app.getContextPath();
  }

  public void createLogIfNotExists() {
    if (log == null) {
      log = LogFactory.getLog(getClass());
    }
  }

  private void createHttpServer(String configFileName) throws Exception {
    XmlConfiguration c;
    if (StringUtils.isEmpty(configFileName)) {
      c = new XmlConfiguration(getClass().getResourceAsStream("standalone.xml"));
      // Only the name used in the error message below changes here.
      configFileName = "standalone-server xml resource";
    } else {
      c = new XmlConfiguration(new File(configFileName).toURI().toURL());
    }
    server = (Server) c.configure();
    // At least one connector is required because the port is written to or read from the first
    // one.
    if (server.getConnectors().length <= 0) {
      throw new IllegalArgumentException("No connectors configured in " + configFileName);
    }
    // A positive port overrides the configured one. Zero or a negative value keeps the configured
    // port and records it, so getLocalBrowserURL reports the real port.
    if (port > 0) {
      server.getConnectors()[0].setPort(port);
    } else {
      port = server.getConnectors()[0].getPort();
    }
  }
}
