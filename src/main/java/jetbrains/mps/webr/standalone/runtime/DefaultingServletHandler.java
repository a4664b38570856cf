package jetbrains.mps.webr.standalone.runtime;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.servlet.Holder;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Servlet handler whose holders all start from the init parameters given to the constructor.
 */
public class DefaultingServletHandler extends ServletHandler {

  protected Map _initParams;

  public DefaultingServletHandler(Map initParams) {
    _initParams = initParams;
  }

  public ServletHolder newServletHolder(Holder.Source source) {
    // Each holder gets a fresh copy of the shared defaults, never the map passed in. Jetty 8 makes
    // the holders of web.xml's servlets in this form.
    return new DefaultingServletHolder(new HashMap(_initParams));
  }

  public ServletHolder newServletHolder(java.lang.Class servlet) {
    return new DefaultingServletHolder(new HashMap(_initParams), servlet);
  }

}
