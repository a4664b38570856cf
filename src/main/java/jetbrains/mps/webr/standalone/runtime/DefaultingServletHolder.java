/*
 * A servlet holder whose init parameters are set from the given map when it is built, with or
 * without a servlet class.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.util.Map;

import org.eclipse.jetty.servlet.ServletHolder;

public class DefaultingServletHolder extends ServletHolder {

  public DefaultingServletHolder(Map initParams) {
    setInitParameters(initParams);
  }

  public DefaultingServletHolder(Map initParams, Class servlet) {
    super(servlet);
    setInitParameters(initParams);
  }

}
