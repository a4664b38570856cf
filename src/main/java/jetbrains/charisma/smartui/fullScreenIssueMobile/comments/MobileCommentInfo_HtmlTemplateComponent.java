/*
 * Renders the header of a single comment in the mobile issue view: the author's 28-pixel avatar,
 * the author's visible name and the creation time. When the comment is exclusively visible, it
 * also adds a "visible to" line that names the audience. Every value is taken from the "comment"
 * template parameter each time it is needed, and the component keeps no state of its own. Each
 * dynamic value passes through HtmlStringUtil.html before it is appended. MobileCommentsContent
 * supplies the parameter when it creates or reuses this component under the name
 * "MobileCommentInfo".
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileCommentInfo_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor forwards to TemplateComponent. Forms without a controller pass null for it,
   * and forms without a parent pass null for the parent. The two forms without a template name use
   * "MobileCommentInfo", which is the name the list component registers this child under.
   */
  public MobileCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MobileCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MobileCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileCommentInfo_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "MobileCommentInfo", templateParameters);
  }
  public MobileCommentInfo_HtmlTemplateComponent() {
    super(null, null, "MobileCommentInfo");
  }

  /**
   * The markup is appended in a fixed order: avatar, name, date, then the optional visibility
   * block. Each element is written between appendIndent and appendNewLine, so it lands on its own
   * indented line.
   */
  @Override
  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext) {

    // write html
    builderContext.appendIndent();

    // The author association is read twice, once to resolve the User persistent class and once as
    // the argument to getAvatarUrl. The size 28 requested here matches the width and height
    // attributes written just after the URL, so changing one means changing the other.
    builderContext.append("<img class=\"m-avatar\" src=\"");
    builderContext.append(HtmlStringUtil.html(
      ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "author"), "User")).getAvatarUrl(28, AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "author"))
    ));
    builderContext.append("\" width=\"28\" height=\"28\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<strong");
    builderContext.append(" class=\"m-comment-username\"");
    builderContext.append(">");
    // The name comes from the same author entity as the avatar, again resolved through the User
    // persistent class.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "author"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "author"))));
    builderContext.append("</strong>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<em");
    builderContext.append(" class=\"m-comment-date\"");
    builderContext.append(">");
    // The "created" value is a Long stored on the comment. It is converted to the time zone of the
    // current resident user, not the author's, and then printed with the "humanDateTime"
    // formatter. Two viewers in different zones therefore see different clock times for the same
    // comment.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "created", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.append("</em>");
    builderContext.appendNewLine();

    // Only exclusively visible comments get this block; for every other comment the header ends
    // after the date.
    if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).isExclusivelyVisible((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
      builderContext.appendIndent();
      builderContext.append("<em");
      builderContext.append(" class=\"m-comment-visibility\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Indent is raised for the inner line and lowered again before the closing tag, so later
      // output keeps the indentation it had before the block.
      builderContext.increaseIndent();

      builderContext.appendIndent();

      builderContext.append("visible to <strong");
      builderContext.append(">");
      // The label shown after "visible to" comes from the IssueComment persistent class for this
      // same comment entity.
      builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getVisibilityLabel((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
      builderContext.append("</strong>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</em>");
      builderContext.appendNewLine();
    }

  }

}
