package webr.framework.controller;

import java.util.Properties;

import javax.servlet.ServletConfig;

import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.springframework.configuration.runtime.PlaceholderResolver;

/**
 * Resolves ${key} in the web application's Spring XML from the current servlet's init parameters
 * first, then from its context's init parameters, then as Spring does (properties, system
 * properties); ${key:default} keeps its default.
 */
public class LocalContextPropertyPlaceholderConfigurer extends PlaceholderResolver {
  public LocalContextPropertyPlaceholderConfigurer() {
  }

  @Override
  protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
    MainServlet servlet = BaseApplication.getServlet();
    if (servlet != null) {
      ServletConfig config = servlet.getServletConfig();
      if (config != null) {
        String value = config.getInitParameter(placeholder);
        if (value == null && config.getServletContext() != null) {
          value = config.getServletContext().getInitParameter(placeholder);
        }
        if (value != null) {
          return value;
        }
      }
    }
    return super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
  }
}
