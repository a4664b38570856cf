/*
 * Renders a lightweight HTML page that lists issues ten at a time, with next and previous links
 * that page through them using the `p` offset parameter. `initTemplateParameters` parses `p` from
 * the action parameters, and `onEnter` turns a missing `p` into 0. `renderTemplate` then reads `p`
 * to skip issues and to build the paging links. Access needs the current user's `READ_ISSUE`
 * permission, and rendering runs under a per-request transaction executor.
 */
package jetbrains.charisma.smartui.light;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Light_RootHtmlTemplateComponent extends TemplateComponent {
  public Light_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Light_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Light_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Light_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Light_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Light", templateParameters);
  }

  public Light_RootHtmlTemplateComponent() {
    super(null, null, "Light");
  }

  /**
   * Each request's rendering runs inside a `PerRequestTransactionExecutor`, which the entity reads
   * below rely on.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Sets the page title to the application name from `centralManager`, and a fixed body class for
   * the layout.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    MapSequence.fromMap(templateParameters).put("bodyClassName", "lightWeight");
  }

  /**
   * Grants access only if the current resident has `READ_ISSUE`, checked with the resident as both
   * subject and context argument.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // `p` must be set before `renderTemplate` runs, because every use there casts it to `Integer`
    // and does arithmetic on it. A null value from parsing becomes 0 here.
    getTemplateParameters().put("p", ((getTemplateParameters().get("p") != null ? (Integer) getTemplateParameters().get("p") : 0)));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Takes all non-draft issues, skips the first `p` and takes `p + 10 - p` = 10. Example: with p
    // = 20 the rows are the 21st to 30th issues in query order, or fewer at the end.
    for (final Entity issue : QueryOperations.take(QueryOperations.skip(IssueImpl.removeDrafts(QueryOperations.queryGetAll("Issue")), ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) + 10 - ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) {

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<h1>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Both cells of the first row link to the `PrintIssue` template for this issue. The URL and
      // the text are HTML-escaped before being appended.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("PrintIssue", "", new QueryParameter("issue", issue, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h1>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<h1>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("PrintIssue", "", new QueryParameter("issue", issue, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      // The summary is read as a `String` property and escaped, just as the issue id is in the
      // first cell.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h1>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<td colspan=\"2\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Wiki descriptions are stripped of markup into a string. Exceptions are shown expanded
      // unless the current user's profile has `exceptionsCollapsed` set. The stripped text is then
      // escaped twice before output.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isWikiDescription(issue)) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(BaseHtmlStringUtil.html(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(((CharismaWikiProcessorRemoveMarkup) CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor((String) PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).setCharismaWikiProcessor_exceptionsExpanded(!(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null)).setIssueLinkissue(issue).processSafe(builderContext));
            builderContext.appendNewLine();
          }
        }, false))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        // Non-wiki descriptions are output as escaped plain text.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.getBlobAsString(issue, "description")));
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("<hr/>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"jt-player-item\"");
    builderContext.append(" href=\"");
    // The next link is always rendered with offset `p + 10`, even when the page showed fewer than
    // ten issues.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) + 10, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Next 10 issues &raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // The previous link appears only past the first page; `Math.max` keeps the offset
    // non-negative, e.g. p = 5 links to 0 rather than -5.
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) > 0) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"jt-player-item\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", Math.max(0, ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) - 10), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&laquo; Previous 10 issues");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  /**
   * When the component is created from an action, its parameters come only from the action's `p`,
   * converted from string to `Integer` by `typeConvertManager`. Otherwise the base class supplies
   * them.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("p", ((Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Integer.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
