/*
 * Renders one issue comment as an HTML table for a notification message, reading the "comment"
 * entity and the recipient "user" entity from the template parameters. The first row puts the
 * author's avatar next to the wiki-rendered comment text, plus a visibility note when the comment
 * is restricted to a group. The second row shows the creation time in the recipient's time zone
 * and, when the recipient may comment in the issue's project, View and Reply links. Each
 * increaseIndent is paired with a later decreaseIndent, so output nesting returns to the starting
 * level after the closing table tag.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every constructor forwards to TemplateComponent; they differ only in which of controller, parent
 * and parameters are supplied.
 */
public class comment_HtmlTemplateComponent extends TemplateComponent {

  public comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public comment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public comment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * Standalone instances use the fixed template name "comment" and have no controller or parent.
   */
  public comment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "comment", templateParameters);
  }

  public comment_HtmlTemplateComponent() {
    super(null, null, "comment");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Inline styles are used for every element instead of CSS classes, so the markup keeps its
    // look when embedded in a notification message.
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" style=\"");
    builderContext.append("border:0; border-collapse: collapse; border-spacing: 0; margin: 0  0  1em; padding: 0;width:100%;font-family: arial, helvetics, sans-serif;color:#000000");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indent level goes 0 for table, 1 for tbody, 2 for tr, 3 for td and 4 for cell content, and
    // is unwound in reverse order below.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" style=\"");
    builderContext.append("vertical-align:top; padding: 5px;background-color:#efefef;width:40px");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The author is taken from the comment's "author" link; the avatar is requested with the
    // argument 30, while the img attributes fix the displayed size at 40 by 40 pixels. The URL is
    // HTML-escaped because it sits inside an attribute value.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getAvatarUrl(Integer.valueOf(30), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    builderContext.append("\" width=\"40\" height=\"40\" style=\"margin-right: 3px;border: 1px solid #d2d2d2\" alt=\"");
    // The alt text is the author's visible name, escaped for the attribute.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" style=\"");
    builderContext.append("vertical-align:top; padding: 5px;background-color:#e8e8e8");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The comment text goes through the wiki processor. It is configured for output without
    // JavaScript, with global issue links, and with the comment's own issue as link context. The
    // processSafe result is appended unescaped, since it is already markup.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getText(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))))
        .setCharismaWikiProcessor_noJS(true)
        .setIssueLinkuseGlobalLinks(true)
        .setIssueLinkissue(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue"))
        .processSafe(builderContext));
    builderContext.appendNewLine();
    // The visibility note appears only when the comment has a permittedGroup; comments without one
    // get no note.
    if (!EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "permittedGroup"), null)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"color: #666666;margin-top: .7em;font-size: 90%;font-style: italic\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Comment is visible to: ");
      // If the group has no name value, the label falls back to "All Users"; the name is
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the text cell at indent 3, whether or not the visibility block ran, because that
    // block's increase and decrease cancel out.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The footer row's single cell spans both columns of the row above.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" colspan=\"2\"");
    builderContext.append(" style=\"");
    builderContext.append("vertical-align:top; padding: 5px;font-size: 11px; margin-top: 1em; color: #999");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" style=\"");
    // Floated right so the timestamp sits opposite the View and Reply links in the same cell.
    builderContext.append("color:#777777;font-size:11px; float:right");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The comment's "created" value is converted to the recipient's time zone, taken from the
    // "user" parameter, not the author's. It is then printed with the "humanDateTime" formatter,
    // so two recipients in different zones see different times for the same comment.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "User")).getTimeZone(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The links appear only if the recipient has CREATE_COMMENT in the project of the comment's
    // issue; other recipients see only the timestamp.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue"), "Issue")).getProject(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
      builderContext.appendIndent();
      builderContext.append(" <a");
      builderContext.append(" style=\"");
      builderContext.append(Const.A_NORMAL_STYLE);
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The View link target is the comment's own URL, HTML-escaped for the href attribute.
      builderContext.append(HtmlStringUtil.html(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
      builderContext.append("\">View</a><a");
      builderContext.append(" style=\"");
      // Same base link style as View, plus a left margin to separate the two links.
      builderContext.append(Const.A_NORMAL_STYLE + "margin-left:10px");
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The Reply link uses the comment's reply URL, escaped the same way.
      builderContext.append(HtmlStringUtil.html(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getReplyUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
      builderContext.append("\">Reply</a> ");
      builderContext.appendNewLine();
    }
    // Unwinds indent 4, 3, 2, 1 through the closing td, tr, tbody and table, leaving the builder
    // at the level it started from.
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
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

}
