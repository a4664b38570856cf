/*
 * Renders one div with the class infoNote saying that a JIRA import is under way, followed by the
 * progress text of the jiraSoapAsyncProcessor bean when it has any. renderTemplate resolves the
 * element id and returns early when tryRenderHidden reports a hidden render. It reads the progress
 * anew on each render; the constructors only forward to TemplateComponent.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Shows the step the running JIRA import is at, as reported by the "jiraSoapAsyncProcessor" bean.
 * The page refreshes it on each tick while the import runs.
 */
public class JiraImportStatus_HtmlTemplateComponent extends TemplateComponent {
  public JiraImportStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraImportStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraImportStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraImportStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraImportStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraImportStatus", templateParameters);
  }

  public JiraImportStatus_HtmlTemplateComponent() {
    super(null, null, "JiraImportStatus");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportStatus"));
    // The refresh id is registered before the hidden check, so it is set even when the render
    // stops early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The progress is read from the bean at render time and not kept, so each render shows the
    // value current at that moment.
    String progress = ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).getProgress();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImportStatus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id written here goes through checkId with the same labeled input name that was used to
    // compute the refresh id above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportStatus"))));
    builderContext.append("\" class=\"infoNote\">");
    builderContext.append("Import is in progress");
    // A null progress leaves just "Import is in progress". Otherwise a colon joins the two, for
    // example "Import is in progress: Importing issues". The progress text is escaped because it
    // comes from the processor.
    if (progress != null) {
      builderContext.append(": ");
      builderContext.append(HtmlStringUtil.html(progress));
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
