/*
 * Renders the short Jabber update notice as HTML paragraphs. It uses values set through the
 * chained append$ setters, which must all be called before rendering. The notice has a header
 * line, the live issue's id and summary, who made the change, the field changes from a nested
 * IssueChange component, the reason and the issue URL for the recipient. createExecutor swaps the
 * default executor for an InheritTransactionExecutor.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Short update notice for Jabber: the issue id and summary, who updated it, the field changes
 * (IssueChange, which sets hasChanges[0] when it shows any), the reason and the issue URL. Here
 * "current" is the live issue and "issue" the version after the change.
 */
public class UpdatedIssueJabber_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The live issue. The header, id, summary and URL are all read from it.
   */
  private Entity current;
  /**
   * The recipient. It is passed to IssueChange as "to" and used to build the URL.
   */
  private Entity user;
  /**
   * The version after the change. It supplies who made the update and is passed on as "next".
   */
  private Entity issue;
  private Entity prevIssue;
  /**
   * Appended as given, not passed through HtmlStringUtil.html like the other text.
   */
  private String reason;
  /**
   * Passed by reference, so whatever the nested IssueChange writes into it is visible to the
   * caller that supplied the array.
   */
  private boolean[] hasChanges;

  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdatedIssueJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdatedIssueJabber", templateParameters);
  }

  public UpdatedIssueJabber_HtmlTemplateComponent() {
    super(null, null, "UpdatedIssueJabber");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Each append$ setter returns this so the calls can be chained. renderTemplate dereferences
   * current and issue, so those two must be set first.
   */
  public UpdatedIssueJabber_HtmlTemplateComponent append$Current(Entity current) {
    this.current = current;
    return this;
  }

  public UpdatedIssueJabber_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public UpdatedIssueJabber_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public UpdatedIssueJabber_HtmlTemplateComponent append$PrevIssue(Entity prevIssue) {
    this.prevIssue = prevIssue;
    return this;
  }

  public UpdatedIssueJabber_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  public UpdatedIssueJabber_HtmlTemplateComponent append$HasChanges(boolean[] hasChanges) {
    this.hasChanges = hasChanges;
    return this;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(Const.header(current));
    builderContext.append(" updated</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getId(current)));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(current, "summary", String.class, null)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Taken from the after-change version, not the live issue. The "by" paragraph is omitted when
    // it is null.
    Entity updatedBy = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getHistoryUpdatedBy(issue);
    if (updatedBy != null) {
      builderContext.appendIndent();
      builderContext.append("<p>by ");
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(updatedBy, "User")).getVisibleName(updatedBy)));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // Parameters for the nested IssueChange component, which works out the field differences
    // between "previous" and "next".
    Map<String, Object> changeParameters = new StringHashMap<Object>();
    changeParameters.put("previous", prevIssue);
    changeParameters.put("next", issue);
    changeParameters.put("current", current);
    changeParameters.put("hasChanges", hasChanges);
    changeParameters.put("to", user);
    TemplateComponent change;
    // Inside a parent, the IssueChange child from an earlier build is reused with only its
    // parameters replaced, then registered on the parent. Without a current component, a
    // standalone one is created.
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      change = builderContext.getOldChildTemplateComponent("IssueChange");
      if (change == null) {
        change = new IssueChange_HtmlTemplateComponent(parent, "IssueChange", changeParameters);
      } else {
        change.setTemplateParameters(changeParameters);
      }
      change.setRefName("IssueChange");
      parent.addChildTemplateComponent(change.getTemplateName(), change);
    } else {
      change = new IssueChange_HtmlTemplateComponent(changeParameters);
    }
    // Builds the nested component into the same builder, so its output lands between the "by"
    // paragraph and the reason.
    TemplateComponent.buildTemplateComponent(change, builderContext);
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(reason);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getUrl(user, current)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
}
