/*
 * Renders a page of the html data folder with FreeMarker: getText takes the Configuration cached
 * for the data folder, loads the template by its path and fills it from a root map built anew from
 * the current request. The cache is shared between threads and used only under its own lock, so
 * each folder gets one Configuration that later calls reuse. Read and render failures come back as
 * unchecked exceptions that name the path.
 */
package jetbrains.mps.webr.runtime.staticHtml;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.servlet.ServletUtil;

import webr.framework.controller.BaseApplication;

/**
 * Renders a page of the html data folder as a FreeMarker template. The template sees
 * contextPath, applicationName and params (the request's parameters, first values).
 */
final class StaticFtlUtil {
  /**
   * Keyed by folder path, so a change of data folder gets its own loader rather than reading
   * through an old one.
   */
  private static final Map<String, Configuration> CONFIGURATIONS = new HashMap<String, Configuration>();

  private StaticFtlUtil() {
  }

  static String getText(String path) {
    String dir = ServletUtil.getHtmlServerDataDir();
    try {
      Template template = getConfiguration(dir).getTemplate(path);
      StringWriter writer = new StringWriter();
      template.process(getRootMap(), writer);
      return writer.toString();
    } catch (IOException e) {
      throw new RuntimeException("Can't read template [" + path + "]", e);
    } catch (TemplateException e) {
      throw new RuntimeException("Can't render template [" + path + "]", e);
    }
  }

  private static Configuration getConfiguration(String dir) throws IOException {
    synchronized (CONFIGURATIONS) {
      Configuration configuration = CONFIGURATIONS.get(dir);
      if (configuration == null) {
        configuration = new Configuration(Configuration.VERSION_2_3_32);
        configuration.setDefaultEncoding("UTF-8");
        configuration.setTemplateLoader(new FileTemplateLoader(new File(dir)));
        CONFIGURATIONS.put(dir, configuration);
      }
      return configuration;
    }
  }

  /**
   * Built fresh on each render, so one request's values never reach another's page.
   */
  private static Map<String, Object> getRootMap() {
    Map<String, Object> rootMap = new HashMap<String, Object>();
    HttpServletRequest request = BaseApplication.getRequest();
    Map<String, String> params = new HashMap<String, String>();
    // Without a request, contextPath is left out and params stays empty.
    if (request != null) {
      rootMap.put("contextPath", request.getContextPath());
      for (Object name : request.getParameterMap().keySet()) {
        // getParameter gives only the first value, so for ?a=1&a=2 the template sees params.a as
        // "1".
        params.put((String) name, request.getParameter((String) name));
      }
    }
    rootMap.put("params", params);
    rootMap.put("applicationName", BaseApplication.getCentralManager().getApplicationName());
    return rootMap;
  }
}
