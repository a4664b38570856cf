/*
 * Renders an RSS 2.0 feed of comments on the issues that search query q matches in project p. The
 * template instance reads p and q from the request and gathers the comments in its constructor.
 * renderChanel then writes the channel header and renders one IssueComment item per comment, at
 * most 50. RssUtil decides whether basic auth is required and whether the feed may be read.
 */
package jetbrains.charisma.rss;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Registers under the name Comments, the same name the dispatch action and the channel link use.
 */
public class Comments_RssTemplate extends RssTemplateFactory {
  public Comments_RssTemplate() {
    super("Comments");
  }

  @Override
  public boolean requiresBasicAuth() {
    return RssUtil.feedRequiresAuthentication();
  }

  @Override
  public String getBasicAuthRealm() {
    // The application name serves as the basic-auth realm.
    return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
  }

  @Override
  public RssTemplate createRssTemplate() {
    return new RssTemplateImpl();
  }

  public class RssTemplateImpl extends RssTemplate {
    private String p;
    private String q;
    private Iterable<Entity> comments;

    /**
     * p and q stay null when their parameter is missing or empty, since isNotEmpty rejects both
     * null and "".
     */
    public RssTemplateImpl() {
      String pRequestValue = BaseApplication.getRequest().getParameter("p");
      if (StringUtils.isNotEmpty(pRequestValue)) {
        p = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(pRequestValue, String.class.getName());
      }
      String qRequestValue = BaseApplication.getRequest().getParameter("q");
      if (StringUtils.isNotEmpty(qRequestValue)) {
        q = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(qRequestValue, String.class.getName());
      }
      // The project is looked up under the READ_COMMENT permission, and the issue search is then
      // restricted through secure().
      Entity project = ProjectImpl.findProjectSecured(p, PermissionImpl.READ_COMMENT.get());
      Iterable<Entity> issues = new RequestBuilder(q, project).secure().issues();
      // Collects the distinct comments of the matched issues, drops those with deleted set to
      // true, and sorts them on created. It then keeps only those that isAccessible accepts for
      // the current user.
      comments = Sequence.fromIterable(QueryOperations.query(QueryOperations.query(QueryOperations.selectManyDistinct(issues, "comments"), "IssueComment", new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE))), "IssueComment", new SortByProperty(null, "created", false))).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
        }
      });
    }

    @Override
    public boolean hasAccess(TBuilderContext builderContext) {
      return RssUtil.isFeedAccessible();
    }

    @Override
    public void renderChanel(TBuilderContext builderContext) {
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
      builderContext.append(" - Comments of: ");
      // q is HTML-escaped because it is user input placed inside XML.
      builderContext.append(HtmlStringUtil.html(q));
      builderContext.append("</title>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link>");
      // The channel link points back at this same feed with the same p and q.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Comments", QueryParameter.newQueryParameter("p", p), QueryParameter.newQueryParameter("q", q))));
      builderContext.append("</link>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<description>");
      builderContext.append("</description>");
      builderContext.appendNewLine();
      // The access filter runs before the cut, so inaccessible comments do not use up any of the
      // 50 slots.
      for (Entity comment : QueryOperations.take(comments, 50)) {
        // Each item gets a fresh template with its comment set before rendering.
        IssueComment_RssItemTemplate itemTemplate = new IssueComment_RssItemTemplate();
        IssueComment_RssItemTemplate.set$Comment(itemTemplate, comment);
        builderContext.render(itemTemplate, null);
      }
      // Indent is decreased before each closing tag so that it lines up with its opening tag.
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
