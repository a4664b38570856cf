/*
 * Static helpers that layout components call in a fixed order. renderStart writes the doctype, the
 * head and the opening body tag and leaves the indent raised. renderNested renders the page the
 * layout holds. renderEnd writes the scripts, lowers the indent and closes body and html. child
 * and getString serve components that build child components or read layout parameters.
 */
package jetbrains.charisma.layouts;

import webr.framework.url.UrlUtil;
import java.util.ArrayList;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The page frame the layouts share: the html head with the title, the body with its class, and at
 * the end the script block whose placeholder collects the pages' script content.
 */
public class LayoutUtil {
  private LayoutUtil() {
  }

  /**
   * The name is read from the "centralManager" bean, which ServiceLocator looks up on each call.
   */
  public static String getApplicationName() {
    return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
  }

  /**
   * Opens html, writes the head and opens the body. A null title gives the application name.
   */
  public static void renderStart(TBuilderContext builderContext, TemplateComponent layout, String title, String bodyClass) {
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<title>");
    builderContext.append(HtmlStringUtil.html((title == null ? getApplicationName() : title)));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    // Only layouts served through an action controller expose window.windowId to scripts. The id
    // goes through stringLiteral because it is placed inside JavaScript quotes.
    if (layout.getTemplateActionController() != null) {
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\">window.windowId = \"");
      builderContext.append(HtmlStringUtil.stringLiteral(layout.getTemplateActionController().getWindowId()));
      builderContext.append("\";</script>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jetbrains/charisma/smartui/charisma.css")) + "\"/>");
    builderContext.appendNewLine();
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.jquery.jquery", "jetbrains.mps.webr.runtime.webr", "jetbrains.charisma.smartui.charisma", "jetbrains.charisma.smartui.commands.new.ui.CommandDialogSupport", "jetbrains.charisma.smartadmin.smartadmin"));
    // The head's indent is undone before </head>. The increase at the end of this method indents
    // the body content, and renderEnd lowers it again before </body>.
    builderContext.decreaseIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.append("<body");
    // A null or empty class leaves out the class attribute entirely instead of writing class="".
    if (bodyClass != null && bodyClass.length() > 0) {
      builderContext.append(" class=\"");
      builderContext.append(HtmlStringUtil.html(bodyClass));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
  }

  /**
   * Renders the page the layout holds, if any.
   */
  public static void renderNested(TBuilderContext builderContext, TemplateComponent layout) {
    TemplateComponent nested = layout.getNestedTemplateComponent();
    if (nested != null) {
      TemplateComponent.buildTemplateComponent(nested, builderContext);
      HtmlComponentUtil.addTemplatePaths(builderContext, nested);
    }
  }

  /**
   * Writes the scripts and closes body and html.
   */
  public static void renderEnd(TBuilderContext builderContext) {
    HtmlComponentUtil.addResponseTimeJs(builderContext);
    // jQuery is requested here because the inline script below calls $(document).ready.
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.jquery.jquery"));
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Scripts collected into this placeholder end up inside the ready callback, so they run only
    // after the DOM has loaded.
    builderContext.addContentPlaceholder("__JAVASCRIPT_CONTENT__");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  /**
   * Makes or reuses the layout's child under the name and gives it the parameters; the caller
   * renders it or rebuilds its tree.
   */
  public static TemplateComponent child(TBuilderContext builderContext, String name, Map<String, Object> parameters, _FunctionTypes._return_P1_E0<? extends TemplateComponent, ? super TemplateComponent> factory) {
    // The current template component becomes the parent: the factory receives it, and the child is
    // added to it under the child's template name, while the given name becomes its ref name.
    TemplateComponent current = builderContext.getCurrentTemplateComponent();
    TemplateComponent child = builderContext.getOldChildTemplateComponent(name);
    // A new child gets its parameters through the factory, while a child reused from the previous
    // build gets them through setTemplateParameters. For example, Settings passes its map to both
    // paths, so the same values apply either way.
    if (child == null) {
      child = factory.invoke(current);
    } else {
      child.setTemplateParameters(parameters);
    }
    child.setRefName(name);
    current.addChildTemplateComponent(child.getTemplateName(), child);
    return child;
  }

  /**
   * A string layout parameter, or the default when it is missing.
   */
  public static String getString(Map<String, Object> templateParameters, String name, String defaultValue) {
    Object value = templateParameters.get(name);
    // Values that are not strings are converted with String.valueOf, so Boolean true gives "true".
    // Only a missing key or a null value falls back to the default.
    return (value == null ? defaultValue : String.valueOf(value));
  }
}
