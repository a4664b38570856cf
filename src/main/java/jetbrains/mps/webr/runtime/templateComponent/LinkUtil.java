package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Writes the script includes the markup depends on. A script module is named like a class
 * ("jetbrains.mps.webr.jquery.jquery") and served from the class path as a .js file of that path.
 * Each is written once per page; answers to events (the page has its scripts) write none.
 */
public class LinkUtil {
  public static final String DEFER_STRING = " defer=\"defer\"";

  private static final Map<TBuilderContext, Set<String>> WRITTEN = Collections.synchronizedMap(new WeakHashMap<TBuilderContext, Set<String>>());

  private LinkUtil() {
  }

  public static void addScriptDependencies(TBuilderContext builderContext, Iterable<String> modules) {
    for (String module : modules) {
      addScript(builderContext, module.replace('.', '/') + ".js");
    }
  }

  /**
   * The script of a template made by name at render time, if the template has one.
   */
  public static void addDynamicTemplateScriptDependencies(TBuilderContext builderContext, String templateName) {
    if (templateName == null) {
      return;
    }
    String resource = ((TemplateDependencyManager) ServiceLocator.getBean("templateDependencyManager")).getTemplateScriptResource(templateName);
    if (resource != null) {
      addScript(builderContext, resource);
    }
  }

  private static void addScript(TBuilderContext builderContext, String resource) {
    if (builderContext.isSkipScriptIncludes() || ResponseFactory.isXMLHttpRequest()) {
      return;
    }
    Set<String> written;
    synchronized (WRITTEN) {
      written = WRITTEN.get(builderContext);
      if (written == null) {
        written = new HashSet<String>();
        WRITTEN.put(builderContext, written);
      }
    }
    if (!written.add(resource)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\" src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(resource)));
    builderContext.append("\"></script>");
    builderContext.appendNewLine();
  }
}
