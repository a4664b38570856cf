/*
 * Renders a selection checkbox for one issue. Its name, id and posted value are all keyed on the
 * "issueSelectionCheckbox" input name together with the issue entity, so each issue gets its own
 * field. The issue is also written as a string into a p0 attribute through the
 * "typeConvertManager" bean. The checked state comes from the value registered for the posted
 * field, which defaults to false.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCheckbox_HtmlTemplateComponent extends TemplateComponent {

  public IssueCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCheckbox", templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent() {
    super(null, null, "IssueCheckbox");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is computed first and set as the refresh element id. When tryRenderHidden returns
    // true, nothing else is emitted.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
    } else {
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The field name combines the labeled input name with the issue as its argument; the same
      // expression is passed to registerInputValue further down, so the name and the read-back
      // value match.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueSelectionCheckbox"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the issue as a string produced by the converter bean, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The value registered for the posted name, with false as its default, is turned into a
      // boolean; only true adds checked="checked".
      if (InputUtil.toBoolean((builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))}), false)))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
  }

}
