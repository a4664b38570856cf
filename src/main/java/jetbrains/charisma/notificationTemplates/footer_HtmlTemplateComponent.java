/*
 * Appends a signature paragraph to a notification message. It names the running application with
 * its version and build number. All three values come from the "centralManager" bean obtained
 * through ServiceLocator and are HTML-escaped before they are written.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Has no template parameters of its own; everything shown comes from the application-wide bean.
 */
public class footer_HtmlTemplateComponent extends TemplateComponent {

  public footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public footer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public footer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  public footer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "footer", templateParameters);
  }

  /**
   * Standalone instances use the fixed template name "footer" and have no controller or parent.
   */
  public footer_HtmlTemplateComponent() {
    super(null, null, "footer");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" style=\"");
    builderContext.append("color:#777777;font-size:11px;margin-top:0");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Sincerely yours, ");
    // The bean is looked up separately for each value; name, version and build are each escaped,
    // because they are appended as text content.
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()));
    // The build value follows a literal "(build #" and is closed by the ")" appended after it.
    builderContext.append(" (build #");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild()));
    builderContext.append(")");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

}
