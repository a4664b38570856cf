/*
 * Renders the TeamCity changes panel of an issue: an outer jt-panel div and an inner content div
 * holding one or two child components. Users with the ADMIN_APP permission also get the
 * ForcedUpdater control, which is passed the same "issue" and this component as "toBeRefreshed".
 * Every user gets TeamcityChanges, which is given the changes of the issue's TeamcityIssue and an
 * isEmailNotification flag of false. renderTemplate writes the markup and builds the children as
 * it goes, while doBuildComponentTree creates the same children under the same permission check
 * without writing markup. Both paths reuse a child kept from an earlier build under its template
 * name and only replace its parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityIssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every constructor only forwards to TemplateComponent; those without a template name use
 * "IssueRelatedCommits".
 */
public class IssueRelatedCommits_HtmlTemplateComponent extends TemplateComponent {

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueRelatedCommits", templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent() {
    super(null, null, "IssueRelatedCommits");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An "id" parameter overrides the default id, the full labeled input name of
    // issueRelatedCommitsPanel, and the chosen value is recorded as the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueRelatedCommitsPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden renders the hidden form, neither div nor any child is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueRelatedCommitsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueRelatedCommitsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel issueFsiTab\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The current resident user is asked whether it holds ADMIN_APP for itself; without it only
    // the changes list is written and no ForcedUpdater child is created.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // toBeRefreshed hands this panel to the child; the cast requires the current template
      // component to be this class.
      childTemplateParameters.put("toBeRefreshed", (IssueRelatedCommits_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent());
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, an old child of the same name is reused with the new parameters,
      // so it is kept across re-renders; with none, a standalone instance is created and given the
      // parameters afterwards.
      if (currentTemplateComponent != null) {
        String childTemplateName = "ForcedUpdater";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ForcedUpdater_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ForcedUpdater_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name and the child registration tie the child to this component; registration is
      // skipped when there is no current component.
      childTemplateComponent.setRefName("ForcedUpdater");
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      if (templateComponent != null) {
        templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Writes the child's markup at this point, inside the content div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // TeamcityIssueImpl.find is called twice with the same issue and false: once to get the
    // persistent class instance and once as the argument to getChanges.
    childTemplateParameters.put("changes", ((TeamcityIssueImpl)DnqUtils.getPersistentClassInstance(TeamcityIssueImpl.find((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), false), "TeamcityIssue")).getChanges(TeamcityIssueImpl.find((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), false)));
    // This panel always passes isEmailNotification as false to TeamcityChanges.
    childTemplateParameters.put("isEmailNotification", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "TeamcityChanges";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("TeamcityChanges");
    TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
    if (templateComponent != null) {
      templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Each decreaseIndent undoes the increase made after an opening div, so the inner div is
    // closed first and the outer div second.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child components without writing markup. It follows renderTemplate's permission
   * check, child names and order so the component tree matches the rendered page; a change to one
   * method needs the same change in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("toBeRefreshed", (IssueRelatedCommits_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent());
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ForcedUpdater";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ForcedUpdater_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, registration here sits inside the current-component branch, and a
        // standalone child gets its parameters through the map constructor rather than
        // setTemplateParameters.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ForcedUpdater_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // Computes the changes the same way as renderTemplate, again calling find twice with the issue
    // and false.
    childTemplateParameters.put("changes", ((TeamcityIssueImpl)DnqUtils.getPersistentClassInstance(TeamcityIssueImpl.find((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), false), "TeamcityIssue")).getChanges(TeamcityIssueImpl.find((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), false)));
    childTemplateParameters.put("isEmailNotification", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "TeamcityChanges";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(childTemplateParameters);
    }
    // The TeamcityChanges child is built after the optional ForcedUpdater child, the same order
    // renderTemplate uses.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
