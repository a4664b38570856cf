/*
 * Renders the "AssignIssue" HTML notification, which asks for an issue to be assigned and hands
 * the rest of the body to three child templates. renderTemplate first writes a styled title
 * paragraph. It then handles "IssueStarIdSummary", "reason_footer" and "footer" in that order: it
 * builds each a fresh parameter map, reuses an old child of that name or creates one, registers it
 * with the current component and renders it into the same builder context. doBuildComponentTree
 * repeats that child setup with the same names, parameters and order but builds the component tree
 * instead of rendering, so a change to the children must be made in both methods. The parameters
 * read are "from", "user", "issue" and "reason".
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class AssignIssue_HtmlTemplateComponent extends TemplateComponent {
  public AssignIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AssignIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AssignIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AssignIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * This constructor and the next fix the template name to "AssignIssue"; the others take the name
   * from the caller.
   */
  public AssignIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AssignIssue", templateParameters);
  }

  public AssignIssue_HtmlTemplateComponent() {
    super(null, null, "AssignIssue");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The opening tag is assembled piece by piece, so "<p style="...">" with Const.TITLE_P_STYLE
    // as the inline style ends up on one line before the body is indented.
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Assign it to a user! ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<em");
    builderContext.append(">By </em>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The byline passes "from" and "user" to NotificationNameUtil.getPossessiveName; both
    // parameters must be Entities or null for the casts to succeed.
    builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Each child gets a new map of its own, so a reused child is handed parameters that no other
    // child shares.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueStarIdSummary";
      // A child of the same name found in the builder context is reused and only given the new
      // parameters; a new child with the current component as parent is created only when none is
      // found.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is created standalone, and its parameters are set
      // after construction.
      childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set in both branches, but the registration below is skipped when there is no
    // current component.
    childTemplateComponent.setRefName("IssueStarIdSummary");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child renders into the same builderContext, so its output follows the title paragraph in
    // order.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("reason", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
    // The footer gets the login of "user", with "<no user>" passed as the default value; a user
    // whose login is "alice" gives "alice".
    childTemplateParameters1.put("login", ((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "login", String.class, "<no user>")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    // Same reuse, ref-name and registration steps as for the first child, under the name
    // "reason_footer".
    childTemplateComponent1.setRefName("reason_footer");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The footer child receives an empty map, since it is given no parameters here.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new footer_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new footer_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("footer");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The footer is rendered last, so its output closes the notification.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
  }

  /**
   * Builds the same three children as renderTemplate without producing output, calling
   * buildComponentTree on each instead of buildTemplateComponent. Here registration sits inside
   * the branch that has a current component, and a standalone child takes its parameters through
   * its constructor.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueStarIdSummary";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Reuse is checked first, as in renderTemplate, so an existing child keeps its identity and
      // only its parameters change.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens only here, after the child is reused or created; the standalone
      // branch below adds nothing to any parent.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("reason", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
    // Same login lookup and "<no user>" default as in renderTemplate, so the built tree carries
    // the same parameters as the rendered one.
    childTemplateParameters1.put("login", ((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "login", String.class, "<no user>")));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new footer_HtmlTemplateComponent(childTemplateParameters2);
    }
    // The footer is handled last, matching its position in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }
}
