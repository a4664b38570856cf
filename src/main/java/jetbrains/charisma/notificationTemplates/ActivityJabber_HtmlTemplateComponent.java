/*
 * Renders a short HTML notification about an issue activity for the "ActivityJabber" template by
 * appending text to the TBuilderContext handed to renderTemplate. Each value comes from the
 * current component's parameters. "activity" is an Entity linked to a type, a state and an issue,
 * "user" is the Entity the issue URL is built with, and "reason" is a String. The output is a
 * heading, the issue title, a line with priority, type and assignee, and a "Reason:" paragraph.
 * Each parameter is fetched again at every use rather than held in a local.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class ActivityJabber_HtmlTemplateComponent extends TemplateComponent {
  public ActivityJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ActivityJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Passes null as the parent, so this component is tied to the given controller without a parent
   * component.
   */
  public ActivityJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ActivityJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * This constructor and the next fix the template name to "ActivityJabber" and have neither
   * controller nor parent; the constructors above take the name from the caller.
   */
  public ActivityJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ActivityJabber", templateParameters);
  }

  public ActivityJabber_HtmlTemplateComponent() {
    super(null, null, "ActivityJabber");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The heading reads "<type description> (<state name>) <issue URL>"; for example a type
    // described as "Bug" in state "Open" gives "Bug (Open) " followed by the URL.
    builderContext.appendIndent();
    builderContext.append("<h1>");
    // The "activity" parameter must hold an Entity or the cast throws ClassCastException; its
    // "type" link is followed and its "description" property read as a String, with null passed as
    // the default.
    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "type"), "description", String.class, null))));
    builderContext.append(" (");
    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "state"), "name", String.class, null))));
    builderContext.append(") ");
    // The issue entity is turned into its IssueImpl wrapper by getPersistentClassInstance, and the
    // same entity is then passed back to getUrl together with the "user" parameter.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "Issue")).getUrl(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The title is read the same way: the wrapper is looked up from the issue entity, and the
    // entity is passed again as the argument.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "Issue")).getTitle(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // Indentation is raised for the paragraph body and lowered before "</p>"; the increase and
    // decrease must stay paired or every later line is shifted.
    builderContext.increaseIndent();
    // The priority is printed only when isCriticalOrHigher holds for the issue; otherwise the
    // paragraph starts directly with the issue type.
    if (IssuePriorityService.isCriticalOrHigher(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(IssuePriorityService.getPriority(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" ");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(IssueTypeService.getType(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" assigned to ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The assignee comes from IssueAssigneeService and is fetched twice: once to get its UserImpl
    // wrapper, once as the argument to getVisibleNameWithLogin.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(IssueAssigneeService.getAssignee(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue")), "User")).getVisibleNameWithLogin(IssueAssigneeService.getAssignee(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue")))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // Second indented block, with the same pairing rule as the one above.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Reason:");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The "reason" parameter must be a String or the cast throws; it is printed on its own line
    // under the "Reason:" label.
    builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string followed by a newline ends the output with an indented blank line.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
