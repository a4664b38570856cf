/*
 * Renders a "created by" attribution for an issue's reporter. It is drawn either as an inline span
 * or as a right-floated block, depending on the boolean "inline" template parameter. The name
 * shown is "you" when the reporter equals CurrentUserResidence.getResident(); otherwise it is the
 * reporter's visible name, and either way it is escaped. The issue is read from the current
 * template component's "issue" parameter. onEnter fills in a default for "inline", which
 * renderTemplate then reads.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueReporter_HtmlTemplateComponent extends TemplateComponent {

  public IssueReporter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueReporter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueReporter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueReporter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueReporter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueReporter", templateParameters);
  }

  public IssueReporter_HtmlTemplateComponent() {
    super(null, null, "IssueReporter");
  }

  /**
   * When the caller passed no "inline", false is stored. The cast and unboxing in renderTemplate
   * then read false instead of null. An explicit value, true or false, is left as it is.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("inline") == null) {
      getTemplateParameters().put("inline", false);
    }
  }

  /**
   * Precondition: "inline" must hold a Boolean, and "issue" must be an Entity with a "reporter"
   * link. Both are read from the current component's parameters.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // true produces a 13px span, and false produces the floated div in the else branch.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("inline")) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" style=\"");
      builderContext.append("font-size: 13px");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(" (created by ");
      // Example: if the reporter is the current resident, the span reads " (created by you)".
      // Otherwise the reporter's visible name replaces "you". The reporter is compared with
      // EntityOperations.equals before it is cast to a User.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"), CurrentUserResidence.getResident()) ? "you" : ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"))));
      builderContext.append(")");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"");
      // The block variant floats to the right, is capped at 160px wide and breaks long words, so a
      // long name wraps instead of widening the layout.
      builderContext.append("max-width: 160px;word-wrap: break-word;color: #777777;text-align: right;float: right;margin-left: 5px;font-size: 11px");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("created by: ");
      // The same reporter-or-"you" expression as the inline branch, placed after the "created by:
      // " label without parentheses.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"), CurrentUserResidence.getResident()) ? "you" : ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
