/*
 * Renders a greeting paragraph of the form "Dear <name>,". The name is read from this component's
 * own "fullName" template parameter, which a parent such as FailureHeader supplies, and is passed
 * through HtmlStringUtil.html. The constructors only forward to TemplateComponent, and the default
 * name is "Hello".
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Hello_HtmlTemplateComponent extends TemplateComponent {
  public Hello_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Hello_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Hello_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Hello_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name register the component as "Hello", the same name
   * FailureHeader looks up when it reuses a child.
   */
  public Hello_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "Hello", templateParameters);
  }

  public Hello_HtmlTemplateComponent() {
    super(null, null, "Hello");
  }

  @Override
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indent is raised so the greeting line is nested one level inside the paragraph tags.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Dear ");
    // The name comes from the current component's parameters in builderContext, not from rootMap.
    // The cast means the value must be a String, or the cast throws ClassCastException. For
    // "fullName" = "Ann", the line reads "Dear Ann,".
    builderContext.append(HtmlStringUtil.html(((String)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fullName")))));
    builderContext.append(",");
    builderContext.appendNewLine();
    // Indent is lowered again so the closing tag lines up with "<p".
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
}
