/*
 * Renders a one-row table that pairs the label "Project" with the name of the project linked to
 * the issue in the "issue" template parameter. The table's element id becomes the component's
 * refresh element id, and tryRenderHidden can end rendering before any markup is written.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueProject_HtmlTemplateComponent extends TemplateComponent {
  public IssueProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueProject_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueProject_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the component falls back to the template name "IssueProject".
   */
  public IssueProject_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueProject", templateParameters);
  }

  public IssueProject_HtmlTemplateComponent() {
    super(null, null, "IssueProject");
  }

  /**
   * Writes a two-cell row: a static "Project" label cell and an "fsi-property" cell holding the
   * escaped project name.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil.getParameterString for the "id" key, with the full
    // labeled input name of "issPrj" as its second argument. The same issPrj name supplies the
    // table's cn and id attributes below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issPrj"));
    this.setRefreshElementId(id);
    // The refresh element id is set before this check, so it is in place even when tryRenderHidden
    // returns true and the method returns without writing the table.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issPrj"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issPrj"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issuePrj\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"attribute-label\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Project");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"fsi-property\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"attribute\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Follows the issue's "project" association and reads its "name", passing "<undefined>" as the
    // fallback value. The result is HTML-escaped, so markup characters in a project name are
    // written as text.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), "name", String.class, "<undefined>")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
}
