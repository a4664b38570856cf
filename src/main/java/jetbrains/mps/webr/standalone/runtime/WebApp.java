/*
 * Wraps one Jetty WebAppContext, built in the constructor from a webapp path and a context path,
 * together with the optional init-parameter map. The constructor applies a bundled defaults
 * descriptor when it is on the classpath. It installs a DefaultingServletHandler only when init
 * parameters are given. It gives the context its own class loader over the supplied parent.
 * Callers then take the context through getWac to register it with a server.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebApp {
  private String webAppPath;
  private WebAppContext wac = null;

  private String contextPath;
  private Map<String, String> paramsMap;

  public WebApp(String webAppPath) throws IOException {
    this(webAppPath, "", null, null);
  }

  public WebApp(String webAppPath, String contextPath, Map<String, String> initParams, ClassLoader parent) throws IOException {
    this.paramsMap = initParams;
    this.webAppPath = webAppPath;
    this.contextPath = contextPath;
    wac = new WebAppContext(this.webAppPath, this.contextPath);
    // The descriptor is looked up through this class's own loader. If the resource is absent, the
    // context's defaults descriptor setting is not touched.
    URL webDefault = WebApp.class.getClassLoader().getResource("jetbrains/mps/webr/standalone/runtime/web-default.xml");
    if (webDefault != null) {
      wac.setDefaultsDescriptor(webDefault.toString());
    }
    // Without init parameters the context keeps its standard servlet handler, so its servlets get
    // no shared defaults.
    if (initParams != null) {
      wac.setServletHandler(new DefaultingServletHandler(initParams));
    }
    wac.setClassLoader(new WebAppClassLoader(parent, wac));
    wac.setServerClasses(null);
    wac.setExtractWAR(true);
    wac.setSessionHandler(new SessionHandler());
  }

  public String getWebAppPath() {
    return webAppPath;
  }


  public WebAppContext getWac() {
    return wac;
  }

  public String getInitParam(String key) {
    // Returns null both when no map was given and when the key is absent from it.
    return paramsMap == null ? null : paramsMap.get(key);
  }

  public Map<String, String> getInitParams() {
    return paramsMap;
  }

  public String getContextPath() {
    return contextPath;
  }

  public ClassLoader getClassLoader() {
    return wac.getClassLoader();
  }

  /**
   * Resolves the file-system path of the jar or directory the given class was loaded from. Throws
   * URISyntaxException if that location is not a valid URI.
   */
  public static String getJarPath(Class mainClass) throws URISyntaxException {
    URL location = mainClass.getProtectionDomain().getCodeSource().getLocation();
    File jar = new File(location.toURI());
    return jar.getAbsolutePath();
  }


}
