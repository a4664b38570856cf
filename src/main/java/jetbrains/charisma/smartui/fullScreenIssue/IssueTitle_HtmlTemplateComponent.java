/*
 * Renders an issue's summary as a span of class "issue-summary", reading the "summary" string of
 * the "issue" entity from this component's template parameters and HTML-escaping it. Its id and
 * "cn" reference path are derived from the label "issSum", and the same id is recorded for later
 * refreshes before any output is written.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("all") 
public class IssueTitle_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Constructors without a controller or parent pass null for it, and the two that take no
   * template name use "IssueTitle".
   */
  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName,templateParameters);
  }
  
  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName,templateParameters);
  }
  
  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName ,templateParameters);
  }
  
  public IssueTitle_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "IssueTitle",templateParameters);
  }
  
  public IssueTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTitle");
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter, with the full labeled input name for "issSum" as the
    // second argument, and it is recorded even when tryRenderHidden returns true and nothing is
    // written.
    String id = jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issSum"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issSum"));
    builderContext.append("\"");
    
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
    
    builderContext.append(" id=\"");
    
    // The id is checked by checkId and then escaped before it is placed inside the quoted
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issSum"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-summary\"");
    builderContext.append(" tcd=\"false\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The summary is read as a String with null as the last argument to get, and it is escaped so
    // any markup in the summary appears as text.
    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
  
  
}
