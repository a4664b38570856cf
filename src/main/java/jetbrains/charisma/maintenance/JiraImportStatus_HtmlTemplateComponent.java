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
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext bd) {
    String id = ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportStatus"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, bd, id)) {
      return;
    }
    String progress = ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).getProgress();
    bd.appendIndent();
    bd.append("<div");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("jiraImportStatus"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportStatus"))));
    bd.append("\" class=\"infoNote\">");
    bd.append("Import is in progress");
    if (progress != null) {
      bd.append(": ");
      bd.append(HtmlStringUtil.html(progress));
    }
    bd.append("</div>");
    bd.appendNewLine();
  }
}
