/*
 * Renders a fixed gray, 12px sign-off paragraph for a mail message, naming the application with
 * its version and build number. All three values come from the "centralManager" bean, looked up
 * through ServiceLocator each time the template renders. The constructors only forward to
 * TemplateComponent. The component has no children and keeps no state of its own: rendering just
 * writes indented lines into the builder context.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FailureFooter_HtmlTemplateComponent extends TemplateComponent {
  public FailureFooter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FailureFooter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FailureFooter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FailureFooter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name register the component as "FailureFooter".
   */
  public FailureFooter_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "FailureFooter", templateParameters);
  }

  public FailureFooter_HtmlTemplateComponent() {
    super(null, null, "FailureFooter");
  }

  @Override
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p style=\"color: gray;font-size: 12px\">");
    builderContext.appendNewLine();
    // Indent is raised after the opening tag, so the signature line sits one level deeper than the
    // tags around it.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Sincerely yours, ");
    // Each value is passed through HtmlStringUtil.html before it is written, and the bean is
    // looked up separately for each value. With name "App", version "1.0" and build "42", the line
    // reads "Sincerely yours, App 1.0 (build #42)".
    builderContext.append(HtmlStringUtil.html(((CentralManager)(ServiceLocator.getBean("centralManager"))).getApplicationName()));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html(((CentralManager)(ServiceLocator.getBean("centralManager"))).getAppicationVersion()));
    builderContext.append(" (build #");
    builderContext.append(HtmlStringUtil.html(((CentralManager)(ServiceLocator.getBean("centralManager"))).getAppicationBuild()));
    builderContext.append(")");
    builderContext.appendNewLine();
    // Indent is lowered before the closing tag, so "</p>" lines up with the opening "<p".
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
}
