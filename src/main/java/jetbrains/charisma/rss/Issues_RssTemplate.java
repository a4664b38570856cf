/*
 * Serves the "Issues" RSS feed. The factory decides whether HTTP basic authentication is needed
 * and names its realm after the application. createRssTemplate builds a new RssTemplateImpl on
 * each call. That constructor reads the p and q request parameters, resolves a project from p with
 * a read-issue permission, runs the search q against it, and sorts by "updated". renderChanel then
 * writes the channel header and up to 50 items through Issue_RssItemTemplate. The query therefore
 * runs at construction, and renderChanel depends on the issues field it fills.
 */
package jetbrains.charisma.rss;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Issues_RssTemplate extends RssTemplateFactory {
  public Issues_RssTemplate() {
    super("Issues");
  }

  /**
   * Needed only when there is neither a resident user nor a guest user, as RssUtil computes it.
   */
  public boolean requiresBasicAuth() {
    return RssUtil.feedRequiresAuthentication();
  }

  public String getBasicAuthRealm() {
    return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
  }

  public RssTemplateFactory.RssTemplate createRssTemplate() {
    return new Issues_RssTemplate.RssTemplateImpl();
  }

  public class RssTemplateImpl extends RssTemplate {
    /**
     * Both stay null when the request parameter is absent or empty.
     */
    private String p;
    private String q;

    private Iterable<Entity> issues;

    public RssTemplateImpl() {
      String pRequestValue = BaseApplication.getRequest().getParameter("p");
      if (StringUtils.isNotEmpty(pRequestValue)) {
        p = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(pRequestValue, String.class.getName());
      }
      String qRequestValue = BaseApplication.getRequest().getParameter("q");
      if (StringUtils.isNotEmpty(qRequestValue)) {
        q = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(qRequestValue, String.class.getName());
      }


      // p may still be null here, and is passed to findProjectSecured as is.
      Entity project = ProjectImpl.findProjectSecured(p, PermissionImpl.READ_ISSUE.get());
      issues = (new RequestBuilder(q, project)).secure().issues();

      // Replaces the search result with the same issues sorted on "updated", with the ascending
      // flag false.
      issues = QueryOperations.query(issues, "Issue", new SortByProperty(null, "updated", false));
    }

    /**
     * Opposite of requiresBasicAuth: access is granted when a resident or a guest user exists.
     */
    public boolean hasAccess(TBuilderContext builderContext) {
      return RssUtil.isFeedAccessible();
    }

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
      // With q "bug" the title reads the application name followed by " Issues: bug"; with an
      // empty or null q it ends in " Issues".
      builderContext.append(HtmlStringUtil.html(StringUtils.isEmpty(q) ? " Issues" : " Issues: " + q));
      builderContext.append("</title>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link>");
      // The channel link points back to this feed with the same p and q.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Issues", QueryParameter.newQueryParameter("p", p), QueryParameter.newQueryParameter("q", q))));
      builderContext.append("</link>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<description></description>");
      builderContext.appendNewLine();

      // At most the first 50 sorted issues are rendered, so a search matching 120 issues yields 50
      // items; each gets its own item template with the issue set before it is rendered with a
      // null root map.
      for (Entity issue : QueryOperations.take(issues, 50)) {
        Issue_RssItemTemplate itemTemplate = new Issue_RssItemTemplate();
        Issue_RssItemTemplate.set$Issue(itemTemplate, issue);
        builderContext.render(itemTemplate, null);
      }

      // The two decreases match the two increases made for rss and channel.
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
