/*
 * Renders the status line shown above an issue list. It outputs a div holding export and report
 * links, the issue count, an optional sort description, an optional "Save this search" link and an
 * optional "Did you mean" suggestion for the query. Before each render, a handler computes the
 * suggestion count into match, which may also set convertedQuery, and decides canSaveSearch.
 * onEnter copies the filter's sort list into sort. renderTemplate only reads these fields, so they
 * must be filled before it runs. The three helper methods run their work through the component's
 * transaction executor, and a click on the release-notes link redirects to the ReleaseNotes
 * template.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import javax.servlet.http.HttpSession;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.search.LegacyConvertUtil;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.releaseNotes.ReleaseNotes_RootHtmlTemplateComponent;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class StatusLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Number of issues matched by the suggested query, or 0 when there is no suggestion;
   * renderTemplate treats a negative value as a lower bound, so -10 is shown as "It matches 10+
   * issues."
   */
  private int match;
  /**
   * Suggested query text; renderTemplate reads it only when match is non-zero, and match is
   * non-zero only after the same getCountAfterConvert call has assigned this field.
   */
  private String convertedQuery;
  /**
   * Set by the before-render handler; gates both the "Create matrix report" link and the "Save
   * this search" link.
   */
  private boolean canSaveSearch;
  /**
   * Sort keys of the current filter as (field, direction) pairs, where the Boolean is true for
   * ascending, false for descending, or null when no direction is given; copied in onEnter.
   */
  private Iterable<Tuples._2<BaseField, Boolean>> sort;

  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both constructors without a template name use "StatusLine" and have no parent component or
   * action controller.
   */
  public StatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatusLine", templateParameters);
  }

  public StatusLine_HtmlTemplateComponent() {
    super(null, null, "StatusLine");
  }

  /**
   * Registers one click handler, for the release-notes link, and installs the before-render
   * handler that fills match and canSaveSearch.
   */
  protected void initEventHandlers() {
    // Bound to the click event of the showReleaseNotes widget, which renderTemplate emits as the
    // "Issues in HTML" link only when the filter has results.
    addEventHandler(new TemplateEventHandler(this.getWidget("showReleaseNotes").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        HttpSession s = BaseApplication.getRequest().getSession();
        // The token is the session's release notes token (as ReleaseNotes checks it), or an empty
        // string when the request has no session.
        String token = ReleaseNotes_RootHtmlTemplateComponent.getToken(s);
        // True only when the current user's search request uses the DESCRIPTION detail level; it
        // is sent as the verbose parameter.
        boolean detailLevel = EntityOperations.equals(AssociationSemantics.getToOne(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "detailLevel"), DetailLevelImpl.DESCRIPTION.get());
        // Redirects to ReleaseNotes with the project's short name, the filter's input query, the
        // token and the verbose flag, so the click carries two more parameters than the plain href
        // rendered for the same link.
        Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(StatusLine_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(((FilterData) StatusLine_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((FilterData) StatusLine_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("token", token, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("verbose", detailLevel, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      }
    }));
    // Runs before each render so that match, convertedQuery and canSaveSearch reflect the current
    // filter and user when renderTemplate reads them.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Runs the suggestion lookup inside a transaction; as a side effect it may store the
        // suggested query in convertedQuery.
        match = StatusLine_HtmlTemplateComponent.this.getCountAfterConvert();
        // Requires the CREATE_WATCH_FOLDER permission, a non-null filterData and a filter with no
        // parse errors. Because && short-circuits left to right, the null test runs before
        // getParseErrors, so a missing filterData gives false instead of failing.
        canSaveSearch = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), CurrentUserResidence.getResident()) && (FilterData) StatusLine_HtmlTemplateComponent.this.getTemplateParameters().get("filterData") != null && Sequence.fromIterable(((FilterData) StatusLine_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getParseErrors()).isEmpty();
      }
    };
  }

  protected void createExecutor() {
    // The three helper methods all read this executor and compare its session with the thread's
    // session to decide whether to open their own transaction.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Copies the sort into a list because renderTemplate and the helpers walk it several times: an
    // emptiness check for the trailing dot, a non-empty check for the sort link, and the loop in
    // getSortByString.
    this.sort = Sequence.fromIterable(((FilterData) this.getTemplateParameters().get("filterData")).getSort()).toListSequence();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" template parameter when given, otherwise the component's full labeled name for
    // statusLine; the same id is then used as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written for this call.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statusLine"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"importLinks\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The matrix report link shares the canSaveSearch condition with the "Save this search" link
    // rendered further down.
    if (((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canSaveSearch) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveReportLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveReportLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Create matrix report</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // The CSV and HTML links appear only when the filter has results, and the CSV link is further
    // hidden for guest users.
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).hasResults()) {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The CSV export URL carries the project's short name and the filter's input query as the
        // projectKey and query parameters.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl("Export", "exportCsvQuery", true, true, new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">Issues in CSV</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleaseNotes"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleaseNotes"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The plain href has no token or verbose parameter; a click handled by the registered event
      // handler redirects with both added.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(((FilterData) ((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((FilterData) ((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Issues in HTML</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesFound"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesFound"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issuesFound\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The count text is built inside a transaction by getIssuesCountString, from the pagerInfo
    // template parameter.
    builderContext.append(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssuesCountString((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The sort description is shown only when there are sort keys and the total result size is
    // more than 1, since sorting zero or one issue says nothing.
    if (Sequence.fromIterable(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sort).isNotEmpty() && ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > 1) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortByLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortByLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortByString());
      // The period after the sort link ends the sentence that getIssuesCountString left without a
      // dot whenever sort is non-empty.
      builderContext.append("</a>.");
      builderContext.appendNewLine();
    }
    if (((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canSaveSearch) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveSearchLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveSearchLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Save this search</a>.");
      builderContext.appendNewLine();
    }
    // Any non-zero match means a suggestion exists, whether its count is exact (positive) or a
    // lower bound (negative).
    if (this.match != 0) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeResults"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeResults"))));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeClose"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeClose"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Hide"));
      builderContext.append("\"");
      builderContext.append(" class=\"delete\"");
      builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Did you mean <a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("convertedLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("convertedLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Click to get suggested search results"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The suggestion link opens the Issues template for the same project with convertedQuery as
      // q.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", this.convertedQuery, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">&ldquo;");
      builderContext.append(HtmlStringUtil.html(this.convertedQuery));
      builderContext.append("&rdquo;</a>?");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" It matches ");
      // Prints the absolute value, then "+" when match is negative, then the plural "s" when that
      // value exceeds 1: match 1 gives "1 issue", match 3 gives "3 issues", match -10 gives "10+
      // issues".
      builderContext.append(HtmlStringUtil.html(Math.abs(this.match)));
      builderContext.append(HtmlStringUtil.html((this.match > 0 ? "" : "+")));
      builderContext.append(" issue");
      builderContext.append(HtmlStringUtil.html((Math.abs(this.match) > 1 ? "s" : "")));
      builderContext.append(".");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the issue count for the query suggested by LegacyConvertUtil. It returns 0 when
   * filterData or its filter is null, when there is no suggestion, when the suggestion has parse
   * errors, when it is empty or equal to the input query, or when it finds no issues.
   */
  public int getCountAfterConvert() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A transaction is opened only when the thread has no session or a session other than the
    // executor's. useExec records this, so only the call that opened the transaction starts it,
    // closes it in epilog and hands failures to the executor.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Returning from inside try still passes through finally, so a transaction opened above is
      // closed even on this early exit.
      if ((FilterData) this.getTemplateParameters().get("filterData") == null) {
        return 0;
      }
      ParseResult lastFilter = ((FilterData) this.getTemplateParameters().get("filterData")).getFilter();
      int countAfterQueryConvert = 0;
      if (lastFilter != null) {
        String query = lastFilter.getInputQuery();
        ParseResult parseResult = LegacyConvertUtil.getDidYouMean(((FilterData) this.getTemplateParameters().get("filterData")).getFilter(), ((FilterData) this.getTemplateParameters().get("filterData")).getProject());
        if (parseResult != null) {
          String newQuery = parseResult.getInputQuery();
          Context context = new Context(((FilterData) this.getTemplateParameters().get("filterData")).getProject());
          // The suggestion is used only if it parses cleanly in the project's context for the
          // filter's user, differs from the input query (null-safe) and is not empty.
          if (Sequence.fromIterable(parseResult.getParseErrors(context, ((FilterData) this.getTemplateParameters().get("filterData")).getUser())).isEmpty() && notEqual(newQuery, query) && StringUtils.isNotEmpty(newQuery)) {
            // Builds the issue query for the suggested ParseResult in the same project context,
            // for the filter's user.
            Iterable<Entity> didYouMeanIssues = new RequestBuilder(parseResult, context).me(((FilterData) this.getTemplateParameters().get("filterData")).getUser()).secure().issues();
            // The emptiness check runs first, so sizeUtil is not called for a suggestion with no
            // issues and the count stays 0.
            if (!QueryOperations.isEmpty(didYouMeanIssues)) {
              // The size is requested with 10 as its argument. convertedQuery is set only here,
              // together with a non-zero count.
              countAfterQueryConvert = ((SizeUtil) ServiceLocator.getBean("sizeUtil")).getSizeAtLeast(didYouMeanIssues, 10);
              this.convertedQuery = newQuery;
            }
          }
        }
      }
      return countAfterQueryConvert;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same transaction pattern as getCountAfterConvert and lets PagerInfo choose one of
   * four patterns. Only the patterns with %d get the optional dot.
   */
  public String getIssuesCountString(PagerInfo pagerInfo) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The dot is added only when there is no sort description to follow. For 25 issues, an empty
      // sort gives "Found 25 issues." and a non-empty sort gives "Found 25 issues" with the period
      // written after the sort link.
      String dot = (Sequence.fromIterable(this.sort).isEmpty() ? "." : "");
      return pagerInfo.getSizeString("No issues found.", "Found one issue.", "Found %d issues" + dot, "Found <a href=\"javascript:void(0)\">%d+</a> issues" + dot);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds an HTML fragment naming each sort field in bold, in list order, separated by commas.
   * For example, fields A (ascending) and B (no direction) give " sorted by: <b>A</b> asc,
   * <b>B</b>".
   */
  private String getSortByString() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The leading space separates the fragment from the count text it follows.
      StringBuilder builder = new StringBuilder(" sorted by: ");
      boolean first = true;
      for (Tuples._2<BaseField, Boolean> it : Sequence.fromIterable(this.sort)) {
        // The first flag puts the comma separator only between entries, never before the first
        // one.
        if (first) {
          first = false;
        } else {
          builder.append(", ");
        }
        builder.append("<b>").append(it._0().getSortName()).append("</b>");
        // A null direction adds no suffix; a Boolean is unboxed only after this check.
        if (it._1() != null) {
          builder.append((it._1()) ? " asc" : " desc");
        }
      }
      return builder.toString();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  // Null-safe inequality check
  private static boolean notEqual(Object a, Object b) {
    // Compares with equals when a is non-null, otherwise by reference. Two nulls give false, a
    // null against "x" gives true, and "x" against "x" gives false.
    return a != null ? !a.equals(b) : a != b;
  }
}
