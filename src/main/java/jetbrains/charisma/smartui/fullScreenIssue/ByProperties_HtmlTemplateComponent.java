/*
 * Renders the "by" block of a full-screen issue view as an HTML list: who created the issue and
 * when, who last updated it and when, and links for an issue that has a jiraId. The issue entity
 * comes from the "issue" template parameter. Each person is shown through a nested UserInfo
 * component that receives the issue and a user. renderTemplate writes markup into the
 * TBuilderContext and builds the children inline, while doBuildComponentTree builds the same child
 * components without markup, so both must apply the same condition for the updater entry.
 * Timestamps are shown in the current user's time zone.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every value shown is read from the issue entity in the current template component's parameters,
 * so the "issue" parameter must be set before rendering.
 */
public class ByProperties_HtmlTemplateComponent extends TemplateComponent {
  public ByProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ByProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name argument the template name is fixed to "ByProperties", and these root forms
   * have neither a controller nor a parent.
   */
  public ByProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ByProperties", templateParameters);
  }

  public ByProperties_HtmlTemplateComponent() {
    super(null, null, "ByProperties");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the request parameter "byProperties" and marks the element to
    // refresh; when tryRenderHidden reports that it handled the output, nothing else is written.
    String id = ParameterUtil.getParameterString("byProperties");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<ul id=\"");
    // The id attribute is whatever checkId yields for "byProperties", escaped for HTML.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("byProperties")));
    builderContext.append("\" class=\"by\">");
    builderContext.appendNewLine();
    // Each increaseIndent is matched by a decreaseIndent before its closing tag, so markup nested
    // in the list is indented one level deeper.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Empty strings still produce one indented blank line each.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>Created by </strong>");
    builderContext.appendNewLine();
    // The child gets a fresh parameter map holding the issue, plus the entity at the issue's
    // "reporter" link as "user".
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, a child kept from the previous build under the name "UserInfo" is
    // reused with the new parameters, otherwise a new one is created under this parent; without a
    // current component, an unparented UserInfo is created.
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new UserInfo_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The child is named and registered with this component before it is built into the same
    // context.
    childTemplateComponent.setRefName("UserInfo");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup into this builderContext, so the user info lands between the
    // heading and the <br/>.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The "created" value is read as a Long, converted into the time zone of the current user (the
    // resident User entity), printed with the "optimalPrecise" formatter and escaped.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // The updater entry appears only when isUpdatedOnlyInstantly is false for the issue;
    // doBuildComponentTree tests the same condition so the two sets of children match.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isUpdatedOnlyInstantly((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<strong>Updated by </strong>");
      builderContext.appendNewLine();
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The setup is the same as for the reporter, but "user" is the issue's "updatedBy" link, and
      // this child is again looked up and registered under the name "UserInfo".
      childTemplateParameters1.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new UserInfo_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("UserInfo");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The "updated" timestamp is formatted the same way as "created" above.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // The link block needs a non-empty "jiraId" string; isNotEmpty treats both null and "" as
    // absent.
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "jiraId", String.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The first link points at the getJIRAUri address and shows getFirstId as its text; both
      // values are HTML-escaped.
      builderContext.append("Jira: <a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getJIRAUri((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getFirstId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("</a><br/>(<a");
      builderContext.append(" href=\"");
      // The two-argument getJIRAUri receives a query fragment naming a tab panel: history here,
      // and comments in the next link.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\">history</a>, <a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\">comments</a>)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // This decreaseIndent undoes the one after <ul>, returning to the outer level for the closing
    // tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child components without markup, mirroring renderTemplate: a reporter UserInfo
   * always, and an updater UserInfo only under the same isUpdatedOnlyInstantly test.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Unlike renderTemplate, no ref name is set here, and a reused child is registered with the
      // parent again, just as a new one is.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is made with the map constructor, so it carries its
      // parameters but has no parent.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    // Each child's subtree is built through the static buildComponentTree, the tree-building
    // counterpart of the buildTemplateComponent call used in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isUpdatedOnlyInstantly((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The updater child reads "updatedBy" and uses the same "UserInfo" name as the reporter
      // child.
      childTemplateParameters1.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }
}
