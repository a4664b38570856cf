/*
 * Writes one RSS 2.0 item element for a single issue, which must be set through set$Issue before
 * rendering. doGenerateText pushes a placeholder TemplateComponent that wraps rootMap, so the
 * nested description component has a current parent. It then writes the title, link, description
 * and pubDate, and pops the placeholder at the end, so the push and pop must stay paired. The
 * description embeds the HTML produced by IssueRssDescription_HtmlTemplateComponent inside a CDATA
 * section. Issues_RssTemplate creates one instance per issue in its feed.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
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

public class Issue_RssItemTemplate extends TextBuilder {


  /**
   * Issue rendered by doGenerateText; it stays null until set$Issue is called.
   */
  private Entity issue;

  public void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The anonymous component only carries rootMap as parameters and serves as parent for the
    // child: its renderTemplate throws, and its executor is an InheritTransactionExecutor.
    builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
      protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        throw new UnsupportedOperationException();
      }

      protected void createExecutor() {
        this.executor = new InheritTransactionExecutor();
      }
    });
    builderContext.appendIndent();
    builderContext.append("<item>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    // Title is "<id>: <summary>", each part escaped for XML.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    builderContext.append(":");
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link>");
    // The link is built for the current resident user.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(CurrentUserResidence.getResident(), issue)));
    builderContext.append("</link>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // CDATA lets the description's HTML stand as is inside the XML instead of being escaped.
    builderContext.append("<description><![CDATA[");
    builderContext.appendNewLine();
    // The child gets a fresh map holding only the "issue" entry.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, a child named IssueRssDescription left from an earlier render is
    // reused with the new parameters, or else a new one is created under that parent; without one,
    // a detached child with no parent is built.
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueRssDescription";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueRssDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new IssueRssDescription_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("IssueRssDescription");
    // Registers the child under the same name that getOldChildTemplateComponent looks up above.
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.append("]]></description>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<pubDate>");
    // The publish date is converted to UTC and printed in the RSS date format, then the text "UTC"
    // is replaced by "UT", the universal-time zone name used by RFC 822 dates.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPubDate(issue), DateTimeZone.UTC), PredefinedFormats.rssDate(), null).replaceAll("UTC", "UT")));
    builderContext.append("</pubDate>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</item>");
    builderContext.appendNewLine();
    // Restores the component that was current before the push at the top.
    builderContext.popCurrentTemplateComponent();
  }

  /**
   * Static accessor; returns null when instance is null.
   */
  public static Entity get$Issue(Issue_RssItemTemplate instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  /**
   * Stores and returns value, or stores nothing and returns null when instance is null.
   */
  public static Entity set$Issue(Issue_RssItemTemplate instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }
}
