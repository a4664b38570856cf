/*
 * Removes one link of a given type between a fixed issue and each entity the command runs on, and
 * describes that removal for display. The constructor captures the link type, direction flag,
 * fixed issue and context. execute does the removal for each target, while getDebugDescription and
 * getPresentation only read the captured fields to render the link name and an HTML summary.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RemoveLinkCommandExecutor extends BaseCommandExecutor {
  private Entity issue;
  private Entity linkType;
  private Context ctx;
  /**
   * Chooses which of the link type's names is shown; execute does not pass it to the link lookup.
   */
  private boolean outward;

  public RemoveLinkCommandExecutor(Context ctx, Entity linkType, boolean outward, Entity issue) {
    this.ctx = ctx;
    this.linkType = linkType;
    this.issue = issue;
    this.outward = outward;
  }

  public void execute(Entity it) {
    // Looks up the existing link of linkType between the captured issue and the entity being
    // processed; the result may be null.
    Entity issueLink = ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getLinkedWithSourceOrTarget(this.issue, this.linkType, it);
    // When no such link exists nothing happens for this entity, so running the command on an
    // unlinked issue is not an error.
    if (!EntityOperations.equals(issueLink, null)) {
      ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(issueLink, "IssueLink")).detach(issueLink);
    }
  }

  public String getDebugDescription() {
    return (((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(this.linkType, "IssueLinkType")).getLinkName(this.outward, this.linkType));
  }

  public String getPresentation() {
    // Builds one HTML line of the form "Remove <selected issues> <b>link name</b> <b><a
    // href=URL>issue id</a></b>". The selected-issue text, link name and URL are passed through
    // HtmlStringUtil.html before they are appended.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Remove ");
        builderContext.append(HtmlStringUtil.html(RemoveLinkCommandExecutor.this.ctx.getSelectedIssuesDescription(false)));
        builderContext.append(" <b>");
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.linkType, "IssueLinkType")).getLinkName(RemoveLinkCommandExecutor.this.outward, RemoveLinkCommandExecutor.this.linkType)));
        builderContext.append("</b> <b><a href=\"");
        // The href points at the Issue page template, with the issue's id as its issueId query
        // parameter converted by the typeConvertManager bean.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getId(RemoveLinkCommandExecutor.this.issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(RemoveLinkCommandExecutor.this.issue, "Issue")).getId(RemoveLinkCommandExecutor.this.issue));
        builderContext.append("</a></b>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
