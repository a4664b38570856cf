/*
 * Renders an issue as two HTML links that share one internal URL. The first link shows the issue
 * id, with the project's name as its title. The second shows the summary, with the reporter's
 * visible name as its title. Every value comes from the "issue" entry of the current template
 * component's parameters rather than from rootMap, and each text piece passes through
 * HtmlStringUtil.html before it is appended. The constructors only forward to TemplateComponent;
 * when no name is supplied, the template name defaults to "IssueIdSummary".
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueIdSummary_HtmlTemplateComponent extends TemplateComponent {

  public IssueIdSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueIdSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueIdSummary_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueIdSummary_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueIdSummary_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueIdSummary", templateParameters);
  }

  public IssueIdSummary_HtmlTemplateComponent() {
    super(null, null, "IssueIdSummary");
  }

  /**
   * Precondition: the current template component must carry an "issue" parameter that holds an
   * Entity, because every expression casts it. The entity is fetched again from the parameter map
   * for each attribute rather than kept in a local variable.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    // The title attribute is the escaped project name, found by going from the issue to its
    // project. "<undefined>" is the default argument passed to the lookup of the "name" property.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "name", String.class, "<undefined>")));
    builderContext.append("\"");
    builderContext.append(" style=\"");
    // A resolved issue gets a line-through and a color after Const.A_STYLE; an open issue's style
    // simply ends with Const.A_STYLE. These come later in the same style attribute, so by CSS
    // ordering they override any matching properties set earlier in it.
    builderContext.append("margin-left:5px;font-size:15px;" + Const.A_STYLE + (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) ? "color: #676E75 ; text-decoration: line-through;" : ""));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The URL comes from getInternalUrl, given the project's "shortName" and the issue. It is
    // escaped because it sits inside a quoted attribute.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((IssueIdSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).getInternalUrl((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)((IssueIdSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), "project"), "shortName", String.class, null), ((Entity)((IssueIdSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))));
    builderContext.append("\">");
    // The visible text of the first link is the issue id, escaped.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    // The reporter is reached through the issue's "reporter" to-one link and resolved as a User to
    // get its visible name. The whole "Issue created by ..." phrase is escaped as a single string.
    builderContext.append(HtmlStringUtil.html("Issue created by " + ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"))));
    builderContext.append("\"");
    builderContext.append(" style=\"");
    builderContext.append("font-size:15px;" + Const.A_STYLE + "margin-left:5px;line-height:18px");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // This href is built exactly like the first link's, so both links lead to the same issue page.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((IssueIdSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).getInternalUrl((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)((IssueIdSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), "project"), "shortName", String.class, null), ((Entity)((IssueIdSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))));
    builderContext.append("\">");
    // The second link's text is the issue's "summary" property, escaped, with null as the default
    // argument.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }
}
