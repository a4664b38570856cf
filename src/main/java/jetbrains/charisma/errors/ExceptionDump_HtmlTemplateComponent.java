/*
 * Renders an exception's stack trace as an HTML-escaped pre element for the error pages.
 * renderTemplate reads the parameters "t" and "hide", and it gets the trace text from
 * ExceptionUtil.stackTraceToString.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The stack trace of the exception "t", in a block that starts hidden when "hide" is true.
 */
public class ExceptionDump_HtmlTemplateComponent extends TemplateComponent {
  public ExceptionDump_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ExceptionDump_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ExceptionDump_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ExceptionDump_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * This constructor has no action controller and no parent, and it names the template
   * "ExceptionDump".
   */
  public ExceptionDump_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ExceptionDump", templateParameters);
  }

  public ExceptionDump_HtmlTemplateComponent() {
    super(null, null, "ExceptionDump");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Throwable t = (Throwable) templateParameters.get("t");
    // Boolean.TRUE.equals treats a missing or non-Boolean "hide" as false, so the block is visible
    // unless the caller asks for it to be hidden.
    boolean hide = Boolean.TRUE.equals(templateParameters.get("hide"));
    builderContext.appendIndent();
    builderContext.append("<pre class=\"exception-dump\"" + (hide ? " style=\"display: none\"" : "") + ">");
    // The trace is HTML-escaped so that angle brackets in messages or generic class names cannot
    // break the markup. A null "t" gives an empty pre element, because stackTraceToString returns
    // "" for null.
    builderContext.append(HtmlStringUtil.html(ExceptionUtil.stackTraceToString(t)));
    builderContext.append("</pre>");
    builderContext.appendNewLine();
  }
}
