/*
 * Renders one issue comment as an HTML fragment. An outer "comment" div holds a head and a body.
 * The head shows the author's visible name with login, the creation time in the current user's
 * time zone, and a reply link to the comment's URL. The body holds the comment text run through
 * the wiki processor. Every value comes from the "comment" entry of the current template
 * component's parameters, so that entry must be an Entity with author, created and issue
 * associations. The constructors differ only in which controller, parent, name and parameters they
 * hand to the base class.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueSingleRssComment_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child of a parent component with an explicit name and parameters, and no action controller.
   */
  public IssueSingleRssComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSingleRssComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueSingleRssComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueSingleRssComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone use under the fixed template name "IssueSingleRssComment".
   */
  public IssueSingleRssComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSingleRssComment", templateParameters);
  }

  /**
   * The parameters must be supplied later, for example through setTemplateParameters, because
   * renderTemplate reads "comment" from them.
   */
  public IssueSingleRssComment_HtmlTemplateComponent() {
    super(null, null, "IssueSingleRssComment");
  }

  /**
   * Reads the comment from whichever component is current in builderContext, not from rootMap,
   * which is never read here; each increaseIndent below is matched by a decreaseIndent before its
   * closing tag.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"comment\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"comment-head\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    // The author association is looked up twice: once to get the UserImpl instance and again as
    // the argument to getVisibleNameWithLogin; the name is HTML-escaped before it is placed inside
    // strong.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The "created" property is read as a Long and converted to the current resident's time zone,
    // then printed with the "optimalPrecise" formatter and escaped.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // Escaping the URL keeps characters such as & or a quote from ending the href attribute early.
    builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
    builderContext.append("\">reply</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"comment-body\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Unlike the head values, this output is appended unescaped because it is processed markup;
    // the no-JS flag is set to true, the comment's issue is passed in, and processSafe receives
    // the builder context.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))).setCharismaWikiProcessor_noJS(true).setIssueLinkissue(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Leaves the level of the outer div opened at the top.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
