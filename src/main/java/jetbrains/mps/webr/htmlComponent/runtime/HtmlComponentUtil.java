package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Helpers the rendered widgets and their event handlers share.
 * <p>
 * Markup contract with the browser side: an element that raises events carries its widget path in
 * "cn", the template path of its component in "tp" and its event parameters in "p0", "p1", ...; the
 * page script posts those parameters under the same names along with "event_" and "window_id".
 */
public class HtmlComponentUtil {
  public static final String TEMPLATE_PATH_ATTRIBUTE = "tp";
  public static final String PARAMETER_PREFIX = "p";

  private static final ThreadLocal<Widget> SOURCE = new ThreadLocal<Widget>();

  private HtmlComponentUtil() {
  }

  /**
   * Writes the template path of the component being rendered into the open tag.
   */
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
    TemplateComponent component = builderContext.getCurrentTemplateComponent();
    if (component == null) {
      return;
    }
    builderContext.append(" " + TEMPLATE_PATH_ATTRIBUTE + "=\"");
    builderContext.append(HtmlStringUtil.html(component.getTemplatePath()));
    builderContext.append("\"");
  }

  /**
   * After a refreshed component's markup: tells the page which template path the refreshed
   * element belongs to, so events from the new markup reach the same component.
   */
  public static void addTemplatePaths(TBuilderContext builderContext, TemplateComponent component) {
    String elementId = component.getRefreshElementId();
    if (elementId == null) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">(function(e){if(e){e.setAttribute(\"" + TEMPLATE_PATH_ATTRIBUTE + "\", \"");
    builderContext.append(HtmlStringUtil.stringLiteral(component.getTemplatePath()));
    builderContext.append("\");}})(document.getElementById(\"");
    builderContext.append(HtmlStringUtil.stringLiteral(elementId));
    builderContext.append("\"));</script>");
    builderContext.appendNewLine();
  }

  /**
   * Records on the page how long the server took to build this answer, in milliseconds.
   */
  public static void addResponseTimeJs(TBuilderContext builderContext) {
    long time = (System.nanoTime() - builderContext.getInitTime()) / 1000000L;
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">window.serverResponseTime = ");
    builderContext.append(String.valueOf(time));
    builderContext.append(";</script>");
    builderContext.appendNewLine();
  }

  /**
   * Event parameter number index ("p" + index), converted to the type.
   */
  public static <T> T getParameter(int index, Class<T> type) {
    return ControllerOperations.getEventParameter(PARAMETER_PREFIX + index, type);
  }

  /**
   * The widget that raised the event being handled on this thread.
   */
  public static Widget getSource() {
    Widget source = SOURCE.get();
    if (source == null) {
      throw new IllegalStateException("No event source widget is set for this thread");
    }
    return source;
  }

  /**
   * Set by the event dispatch around a handler run; null clears it.
   */
  public static void setSource(Widget source) {
    if (source == null) {
      SOURCE.remove();
    } else {
      SOURCE.set(source);
    }
  }
}
