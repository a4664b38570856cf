/*
 * Renders the page footer as indented HTML through a shared TBuilderContext, and picks its
 * optional RSS links by the type of the non-layout root component. On a multi-issue page it adds
 * issue and comment feeds filtered by the projectKey and query template parameters. On a
 * single-issue page it adds one comment feed built from the issue entity's id. A fixed list always
 * follows with tracker and help links, the application name, version and build read from the
 * centralManager bean, a feedback link and a response-time placeholder. The parent footer
 * component fills all three template parameters before this renders.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.Issue_RootHtmlTemplateComponent;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The constructors forward to TemplateComponent, and the ones without a template name use
 * "FooterContent". The parent footer looks for that same name when it reuses an old child, so the
 * two must stay equal.
 */
public class FooterContent_HtmlTemplateComponent extends TemplateComponent {

  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public FooterContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public FooterContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * These two forms have neither an action controller nor a parent, so the component starts
   * detached. The footer uses them when it has no current component, passing parameters either
   * here or through setTemplateParameters afterward.
   */
  public FooterContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FooterContent", templateParameters);
  }
  public FooterContent_HtmlTemplateComponent() {
    super(null, null, "FooterContent");
  }

  /**
   * Output is written strictly in order, and each increaseIndent is paired with a later
   * decreaseIndent. An unbalanced pair left by an edit shifts the indentation of everything
   * written after it. Each tracked link gets three things: a cn attribute from getRefPath, the
   * template-parameter attributes, and an id from checkId on the full labeled input name, all
   * keyed by one link name such as "rssIssuesLink".
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"footer\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only pages whose non-layout root is the multi-issue root component get this block. The check
    // looks past the layout wrapper, so one footer class serves every page and decides on each
    // render.
    if (builderContext.getNonLayoutRootTemplateComponent() instanceof Issues_RootHtmlTemplateComponent) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"footer-east\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The ref path here and the escaped id below are both derived from "rssIssuesLink". Renaming
      // the name in one call but not the other makes the cn and id refer to different names.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rssIssuesLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rssIssuesLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The href is the "Issues" RSS template URI with p taken from projectKey and q taken from
      // query, both read back as Strings from this component's template parameters. The parent
      // fills query from the issues page's "q" parameter. For example, project KEY with search
      // text "state: open" puts those two values into p and q. The whole URI is html-escaped
      // before it goes into the attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Issues", QueryParameter.newQueryParameter("p", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")), QueryParameter.newQueryParameter("q", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"rss\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Issues");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The name "rssCommentsLink" is also used in the single-issue block below. Both the comments
      // feed and the issue comments feed therefore share one ref and id name, whichever page
      // renders them.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rssCommentsLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rssCommentsLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // This uses the same p and q values as the issues feed, but with the "Comments" template.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Comments", QueryParameter.newQueryParameter("p", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")), QueryParameter.newQueryParameter("q", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"rss\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Comments");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // This is a separate check, not an else branch. On a single-issue page the footer shows only
    // the comment feed for that one issue.
    if (builderContext.getNonLayoutRootTemplateComponent() instanceof Issue_RootHtmlTemplateComponent) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"footer-east\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rssCommentsLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rssCommentsLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // DnqUtils wraps the issue entity from the template parameters as its persistent "Issue"
      // class. That object is cast to IssueImpl and asked for the id of the same entity, and the
      // id becomes the issueId parameter of the "IssueComments" RSS URI. This block therefore
      // needs the "issue" parameter to hold an Issue entity.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("IssueComments", QueryParameter.newQueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"rss\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Issue Comments");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // This list is written on every page, after any RSS list above.
    builderContext.appendIndent();
    builderContext.append("<ul class=\"footer-west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(" Acme ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("charismaLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("charismaLink"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // Every href passes through HtmlStringUtil.html, even fixed literals, so characters such as &
    // in a changed URL get escaped inside the attribute.
    builderContext.append(HtmlStringUtil.html("http://www.acme.example/tracker"));
    // This literal is appended raw, so the ampersand must stay pre-escaped as &amp;.
    builderContext.append("\">Bug &amp; Issue Tracker</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The centralManager bean is looked up separately for the name, the version and the build, and
    // each value is escaped. For a name "Name", version "1.0" and build "123" the line reads "Name
    // 1.0 (build #123)". The space and the "(build #" and ")" come from the literals in between.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationVersion()));
    builderContext.append(" (build #");
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationBuild()));
    builderContext.append(")");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("helpLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("helpLink"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The help target is the static helpBaseUrl field, read on each render, so a changed value
    // shows up on the next render.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
    builderContext.append("\">Help</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("feedBackLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("feedBackLink"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://tracker.acme.example/dashboard/JT#newissue=yes"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Feedback");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Powered by ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Unlike the other links, this anchor gets no cn, no template-parameter attributes and no id,
    // so it is not tied to any component reference.
    builderContext.append("<a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.acme.example/mps"));
    builderContext.append("\">MPS</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The span is written empty, with a fixed literal id rather than one from checkId. Nothing in
    // this method puts any content into it.
    builderContext.append("Created in [<span id=\"__RESPONSE_TIME_CONTENT__\"></span>]");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string still writes an indented blank line.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // This closes the level opened just after the footer div, so indentation returns to where this
    // template started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
