/*
 * Renders one RSS 2.0 <item> for a single issue comment held in the comment field, which
 * set$Comment must fill before doGenerateText runs. The title joins the author's visible name with
 * login, the issue id and the issue summary; the link is the comment's URL; the description wraps
 * the output of the IssueSingleRssComment child template in CDATA; pubDate is the creation time in
 * UTC. A placeholder component is pushed onto the builder context so the child template has a
 * parent, and popped once </item> is written.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class IssueComment_RssItemTemplate extends TextBuilder {
  /**
   * The comment every part of the item reads; it stays null until set$Comment assigns it, and the
   * lookups in doGenerateText then receive null.
   */
  private Entity comment = null;

  public void doGenerateText(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Pushed so that getCurrentTemplateComponent below returns a parent for the child template; it
    // must stay paired with the pop at the end of the method.
    builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
      protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        // The anonymous component serves only as the parent of the nested child; rendering it as a
        // template of its own throws.
        throw new UnsupportedOperationException();
      }

      protected void createExecutor() {
        executor = new InheritTransactionExecutor();
      }
    });

    builderContext.appendIndent();
    builderContext.append("<item>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    // Each dynamic value in the item passes through HtmlStringUtil.html before it is written into
    // the XML.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(comment, "author"))));
    builderContext.append(" commented ");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment))));
    builderContext.append(": ");
    builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "summary", String.class, null))));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link>");
    builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getUrl(comment)));
    builderContext.append("</link>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // CDATA lets the HTML written by the child template sit inside the XML description as is.
    builderContext.append("<description><![CDATA[");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("comment", comment);
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Reuses a child the context already holds under this name, replacing its parameters, and
    // creates a new one otherwise; with no parent, a standalone child gets the parameters set
    // directly.
    if (parentTemplateComponent != null) {
      String childTemplateName = "IssueSingleRssComment";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueSingleRssComment_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new IssueSingleRssComment_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("IssueSingleRssComment");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Registers the child under its template name with the current component, when there is one,
    // before it is built.
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.append("]]></description>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<pubDate>");
    // The created timestamp is converted to UTC and printed in the RSS date format, then each
    // "UTC" in the text becomes "UT", the zone name RFC 822 dates use; text ending "10:15:00 UTC"
    // ends "10:15:00 UT".
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(comment, "created", null)), DateTimeZone.UTC), PredefinedFormats.rssDate(), null).replaceAll("UTC", "UT")));
    builderContext.append("</pubDate>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</item>");
    builderContext.appendNewLine();

    builderContext.popCurrentTemplateComponent();
  }

  /**
   * Returns the instance's comment, or null when the instance is null.
   */
  public static Entity get$Comment(IssueComment_RssItemTemplate instance) {
    if (instance != null) {
      return instance.comment;
    }
    return null;
  }

  /**
   * Stores value and returns it; with a null instance nothing is stored and null is returned.
   */
  public static Entity set$Comment(IssueComment_RssItemTemplate instance, Entity value) {
    if (instance != null) {
      instance.comment = value;
      return value;
    }
    return null;
  }
}
