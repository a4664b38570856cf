/*
 * Serves the "IssueComments" RSS feed for one issue named by the issueId request parameter. The
 * factory delegates the basic-auth decision to RssUtil, uses the application name as realm, and
 * builds a RssTemplateImpl on each createRssTemplate call. That inner template resolves the issue
 * in its constructor; renderChanel then writes the <rss version="2.0"> channel header and hands
 * each item to IssueComment_RssItemTemplate. When no issue matches the id, the channel still
 * renders, titled with the raw id and with no items.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueComments_RssTemplate extends RssTemplateFactory {

  public IssueComments_RssTemplate() {
    super("IssueComments");
  }

  public boolean requiresBasicAuth() {
    return RssUtil.feedRequiresAuthentication();
  }

  public String getBasicAuthRealm() {
    return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
  }

  public RssTemplate createRssTemplate() {
    return new RssTemplateImpl();
  }

  public class RssTemplateImpl extends RssTemplate {

    private String issueId = null;
    private Entity issue = null;

    /**
     * The issue is resolved once, when the template is built, from the current request; a missing
     * or empty issueId parameter leaves issueId null before the lookup.
     */
    public RssTemplateImpl() {
      String issueIdRequestValue = BaseApplication.getRequest().getParameter("issueId");
      if (StringUtils.isNotEmpty(issueIdRequestValue)) {
        // The raw parameter is run through the typeConvertManager bean as a String conversion
        // before use.
        issueId = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(issueIdRequestValue, String.class.getName());
      }
      issue = IssueImpl.fromId(issueId);
    }

    public boolean hasAccess(final TBuilderContext builderContext) {
      return RssUtil.isFeedAccessible();
    }

    public void renderChanel(final TBuilderContext builderContext) {
      builderContext.appendIndent();
      builderContext.append("<rss version=\"2.0\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<channel>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<title>");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" - Comments to ");
      // Falls back to the requested id when the lookup found no issue, so the title still names
      // what was asked for.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(issue, null) ? issueId : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
      builderContext.append("</title>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link>");
      // The channel link points back to this same feed, carrying issueId as its query parameter.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("IssueComments", QueryParameter.newQueryParameter("issueId", issueId))));
      builderContext.append("</link>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<description>Comments to ");
      builderContext.append(HtmlStringUtil.html(issueId));
      builderContext.append("</description>");
      builderContext.appendNewLine();
      // At most 50 items are emitted: the first 50 of the issue's accessible plain comment list,
      // or none, via an empty IssueComment-typed iterable, when there is no issue.
      for (Entity comment : QueryOperations.take(EntityOperations.equals(issue, null) ? new StaticTypedIterableDecorator("IssueComment", EntityIterableBase.EMPTY) : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsPlainList(false, issue), 50)) {
        // A fresh item template per comment; its comment must be set before render, because
        // doGenerateText reads it.
        IssueComment_RssItemTemplate itemTemplate = new IssueComment_RssItemTemplate();
        IssueComment_RssItemTemplate.set$Comment(itemTemplate, comment);
        builderContext.render(itemTemplate, null);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</channel>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</rss>");
      builderContext.appendNewLine();
    }

  }

}
