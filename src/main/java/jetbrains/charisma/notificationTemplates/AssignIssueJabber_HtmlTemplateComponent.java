/*
 * Renders the "AssignIssueJabber" HTML notification, which describes a new or moved issue as a
 * sequence of paragraphs. It reads "issue", "from" and "user" as Entities and "reason" as a String
 * from the current component's parameters. Whether "from" is null drives most of the wording. A
 * null value gives the "new" form, while a set value gives the moved form plus a "from project"
 * paragraph naming it. The issue's show-stopper priority changes only the first paragraph's label.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class AssignIssueJabber_HtmlTemplateComponent extends TemplateComponent {
  public AssignIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AssignIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AssignIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AssignIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * This constructor and the next fix the template name to "AssignIssueJabber"; the others take
   * the name from the caller.
   */
  public AssignIssueJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AssignIssueJabber", templateParameters);
  }

  public AssignIssueJabber_HtmlTemplateComponent() {
    super(null, null, "AssignIssueJabber");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The label comes from two tests, show-stopper priority and whether "from" is null. For
    // example, a show-stopper with "from" set prints "Show-stopper", and an ordinary issue with
    // "from" null prints "New issue".
    if (IssuePriorityService.isShowStopper(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      // Comparing "from" with null through EntityOperations.equals is the test this template uses
      // throughout; a null "from" marks the issue as new.
      if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), (null))) {
        builderContext.appendIndent();
        builderContext.append("New show-stopper");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Show-stopper");
        builderContext.appendNewLine();
      }
      // Both branches end with an extra newline, and "</p>" is appended without appendIndent, so
      // it starts its own line at column zero.
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), (null))) {
        builderContext.appendIndent();
        builderContext.append("New issue");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Issue");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // This line reads "<id> <summary>". For example, id "PRJ-12" with summary "Crash" gives
    // "PRJ-12 Crash".
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The same null test picks the verb: "by " for a new issue, "moved by " otherwise. The name
    // after it is the visible name of the issue's "updatedBy" user, looked up through its UserImpl
    // wrapper.
    builderContext.append((EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), (null))) ? "by " : "moved by ");
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The project paragraph appears only in the moved form, so a new issue's output has one
    // paragraph fewer.
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), (null)))) {
      builderContext.appendIndent();
      builderContext.append("<p>from project ");
      // "from" is read as the source project here; its "name" property is fetched with
      // "<undefined>" passed as the default value.
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), "name", String.class, "<undefined>"))));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The "reason" parameter must be a String or the cast throws; it fills a paragraph of its own
    // without a label.
    builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The last paragraph holds the issue URL, built from the IssueImpl wrapper with the "user"
    // parameter and the issue entity.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
}
