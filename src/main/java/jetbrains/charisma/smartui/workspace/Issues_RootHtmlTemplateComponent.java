/*
 * Server side of an issues page, built as a template component. On entry it resolves the project
 * from projectKey, runs the query q through the current user's search request into filterData, and
 * sets paging and the title in shared fields. renderTemplate and doBuildComponentTree create the
 * same children (header, new-issue panel, search bar, sidebars, content, dialogs) and hand them
 * those fields plus callbacks made here. Event handlers and callbacks later reach the children by
 * ref name and answer with script, refresh or load responses. Each instance method from getTitle
 * through toggleExceptionExpand runs inside the executor from createExecutor.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.Content_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.IssueList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.SelectAllIssues_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.TopToolbar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterResults_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FiltersSideBar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.Sidebars_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.report.EditReportDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.userWatchFolder.IssuesItemAndUserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.viewSettings.ViewSettingsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Issues_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Paging state for the result list. onEnter creates it only when a search request exists, so
   * otherwise it keeps its previous value, which is null before the first such entry. Its update
   * callback is set there, and the issuesFound click handler later re-initialises it with the
   * exact total. Both build methods pass it to the search bar and content children.
   */
  private PagerInfo pagerInfo;
  /**
   * Search result for the current project and query, replaced on every onEnter. Both build methods
   * call getProject on it directly, so onEnter must have set it before either runs. The selection,
   * filter, sort and folder callbacks also read it.
   */
  private FilterData filterData;
  /**
   * The current user's search request entity. onEnter fetches it only while it is still null, so
   * later entries of the same component reuse the entity fetched the first time.
   */
  private Entity searchRequest;
  /**
   * Page title computed by getTitle during onEnter and handed to the layout by
   * fillLayoutParameters.
   */
  private String title;

  /**
   * The constructors differ only in which of action controller and parent component they pass on;
   * the one not given is passed as null.
   */
  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The forms without a template name use "Issues".
   */
  public Issues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issues", templateParameters);
  }

  public Issues_RootHtmlTemplateComponent() {
    super(null, null, "Issues");
  }

  @Override
  protected void initEventHandlers() {
    // Print button in the content toolbar. It redirects to the PrintIssues template and carries
    // over this page's projectKey and q parameters, so the print view is given the same project
    // and query.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("printIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("PrintIssues", "projectKey", new QueryParameter("projectKey", (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("projectKey"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      }
    }));
    // The sort link and the view-settings button open the same view settings dialog through
    // showOptions. Only the tab index differs: 1 here and 0 for the toolbar button below.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("sortByLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showOptions(1);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("viewSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showOptions(0);
      }
    }));
    // Saves the text currently in the search bar's field rather than the q parameter, so edits
    // that were never submitted are included. An empty field produces an error message and nothing
    // is saved.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("saveSearchLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The session flag sidebarHidden decides which EditWatchFolderDialog saves. While the
        // sidebar is hidden it is this component's own ewfd child; otherwise it is the one found
        // under sb, then s, then ewfd. Both branches take the project from filterData.
        if (StringUtils.isEmpty(ControllerOperations.getLabeledInputValue(((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class))) {
          Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(Issues_RootHtmlTemplateComponent.this, "Can't save empty search."));
        } else if ((Boolean) BaseApplication.getSessionField("sidebarHidden", true)) {
          ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ewfd")).saveSearch(Issues_RootHtmlTemplateComponent.this.filterData.getProject(), ControllerOperations.getLabeledInputValue(((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class));
        } else {
          ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb")).get("s")).get("ewfd")).saveSearch(Issues_RootHtmlTemplateComponent.this.filterData.getProject(), ControllerOperations.getLabeledInputValue(((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class));
        }
      }
    }));
    // Report button. It opens the report dialog with the project and the current search-bar text.
    // Once the dialog reports a saved entity, the callback redirects to the Dashboard template
    // with tab=Reports. The handler's second function makes the action depend on the current user
    // holding CREATE_WATCH_FOLDER.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("saveReportLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // t is captured so that the redirect response is attached to the search bar component
        // rather than to this root component.
        SearchBar_HtmlTemplateComponent t = ((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp"));
        ((EditReportDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ed")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity r) {
            Widget.addCommandResponseSafe(t, BaseHtmlTemplate.redirect(t, UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey", new QueryParameter("tab", "Reports", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          }
        }, Issues_RootHtmlTemplateComponent.this.filterData.getProject(), ControllerOperations.getLabeledInputValue(((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), CurrentUserResidence.getResident());
      }
    }));
    // Clicking the issue count turns an estimated total into an exact one. It acts only when
    // paging exists, the total is not yet exact and filterData is set; in any other case the click
    // does nothing. A pager built from an at-least count is re-initialised with
    // filterData.getSize() and marked exact, so a second click finds the total exact and stops.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("issuesFound").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (Issues_RootHtmlTemplateComponent.this.pagerInfo != null && !Issues_RootHtmlTemplateComponent.this.pagerInfo.isExactTotalSize() && Issues_RootHtmlTemplateComponent.this.filterData != null) {
          // The current first row and page size are kept, and the trailing 4 is the same value
          // onEnter passes. Only the total changes.
          Issues_RootHtmlTemplateComponent.this.pagerInfo.init(Issues_RootHtmlTemplateComponent.this.pagerInfo.getCurrentFirstRow(), Issues_RootHtmlTemplateComponent.this.filterData.getSize(), Issues_RootHtmlTemplateComponent.this.pagerInfo.getPageSize(), 4);
          Issues_RootHtmlTemplateComponent.this.pagerInfo.setExactTotalSize(true);
          // The status line formats the text after the pager holds the exact total, so the string
          // carries the new count.
          final String countString = ((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp"))).get("sl")).getIssuesCountString(Issues_RootHtmlTemplateComponent.this.pagerInfo);
          // Sends script that replaces the inner HTML of the issuesFound element with the count
          // text. stringLiteral escapes both the widget id and the text so they can sit inside the
          // double-quoted JavaScript strings.
          Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sp"), "sl"), "issuesFound"))));
              builderContext.append("\", [])).html(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(countString));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issues_RootHtmlTemplateComponent.this)));
        }
      }
    }));
    // Named method-call events that client script can trigger. renderTemplate emits a
    // Webr.Event.callMethod call with the methodCall_toggleExceptionExpand path, which reaches the
    // second handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleSidebar")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.toggleSidebar();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExceptionExpand")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.toggleExceptionExpand();
      }
    });
  }

  /**
   * Supplies the executor that the instance helpers below read through the inherited executor
   * field. Each helper opens a transaction with it when the current thread has no session from
   * this executor.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Gives the enclosing layout the title computed in onEnter, plus the raw projectKey and q
   * parameters. q is passed under the key query.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", title);
    MapSequence.fromMap(templateParameters).put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    MapSequence.fromMap(templateParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
  }

  /**
   * Grants access when the current user has either READ_ISSUE or CREATE_ISSUE. The second check
   * runs only if the first one fails.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident());
  }

  /**
   * Prepares the shared state before rendering. All entity reads and writes go into one block, and
   * paging is then set up from its results. The block writes the profile's filterProject and the
   * user's last activity. For signed-in users it runs inside a transient session opened here.
   */
  protected void onEnter() {
    // Project and user are read before the block so that the closure captures them as final
    // values. The project lookup happens once here and not inside the block.
    final Entity project = getProject();
    final Entity currentUser = CurrentUserResidence.getResident();
    _FunctionTypes._void_P0_E0 txn = new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Records the viewed project as the filterProject of the user's profile before the search
        // runs.
        DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).getUserProfile(currentUser), "filterProject", project);
        // The search request is fetched for the user only on the first entry; afterwards the
        // stored entity is reused.
        if (EntityOperations.equals(Issues_RootHtmlTemplateComponent.this.searchRequest, null)) {
          Issues_RootHtmlTemplateComponent.this.searchRequest = SearchRequestImpl.getSearchRequest(currentUser);
        }
        // filterData is replaced on every entry, so a changed q parameter leads to a fresh search
        // against the current project.
        Issues_RootHtmlTemplateComponent.this.filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(Issues_RootHtmlTemplateComponent.this.searchRequest, "SearchRequest")).search(project, (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q"), Issues_RootHtmlTemplateComponent.this.searchRequest);
        ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).updateLastActivity(currentUser);
        // The title depends on the search request resolved just above, so it is computed after it
        // inside the same block.
        Issues_RootHtmlTemplateComponent.this.title = Issues_RootHtmlTemplateComponent.this.getTitle(project, Issues_RootHtmlTemplateComponent.this.searchRequest);
      }
    };

    // For guests the block runs directly, and no transient session is begun here.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
      txn.invoke();
    } else {
      // ownsSession is read before the session is begun. It is true only when no transient session
      // was current, and only then does this code abort or commit. An outer session is left for
      // its owner to finish.
      boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession transientSession = DnqUtils.beginTransientSession("onEnter_0");
      try {
        txn.invoke();
      } catch (Throwable ex) {

        // On failure an owned session is aborted and the error is rethrown. A RuntimeException is
        // rethrown unchanged; any other Throwable is wrapped in a RuntimeException.
        if (ownsSession)
          TransientStoreUtil.abort(ex, transientSession);

        if (ex instanceof RuntimeException)
          throw (RuntimeException) ex;

        throw new RuntimeException(ex);
      } finally {

        if (ownsSession)
          TransientStoreUtil.commit(transientSession);
      }
    }

    // Paging is built only when a search request exists.
    if (!EntityOperations.equals(searchRequest, null)) {
      // The first row comes from the p parameter, which initTemplateParameters converts to
      // Integer. A missing p starts at row 0.
      final int firstRow = (Integer) getTemplateParameters().get("p") != null ? (Integer) getTemplateParameters().get("p") : 0;
      // Local copies of the fields are captured so the update callback keeps using this entry's
      // search request and results.
      final Entity sr = searchRequest;
      final FilterData fd = filterData;
      pagerInfo = new PagerInfo();
      pagerInfo.setUpdate(new _FunctionTypes._void_P1_E0<PagerInfo>() {
        public void invoke(PagerInfo it) {
          // resultsPerPage is read from the search request on each update. It is unboxed to int,
          // so a null stored value would throw NullPointerException.
          int resultsPerPage = (Integer) PrimitiveAssociationSemantics.get(sr, "resultsPerPage", Integer.class, null);
          // Only as many results are counted as needed: two pages beyond firstRow, capped at three
          // halves of the last PAGE_SIZES entry using integer division. For firstRow 40 and 25 per
          // page the target is 40 + min(50, cap), which is 90 whenever the cap is at least 50. The
          // tuple holds the count reached and whether that count is the exact total.
          Tuples._2<Integer, Boolean> atLeastBaseResults = fd.getAtLeastResults(firstRow + Math.min(resultsPerPage * 2, Sequence.fromIterable(PagerInfo.PAGE_SIZES).last() * 3 / 2));
          it.init(firstRow, atLeastBaseResults._0(), resultsPerPage, 4);
          it.setExactTotalSize(atLeastBaseResults._1());
        }
      });
      // Runs the update once now so the pager is filled before the first render.
      pagerInfo.update();
    }
  }

  /**
   * Writes the page HTML and scripts and builds each child component in document order. Every
   * child goes through the same steps. The child of that name from the previous build is reused
   * with fresh parameters if the context still has it; otherwise a new one is constructed. Its ref
   * name is then set, it is registered with the current component and built into the output. Reuse
   * keeps a child's own state across re-renders while its parameters are refreshed each time.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an id request parameter and falls back to the full labeled name of
    // bigPanel. It is registered as the element that a refresh of this component targets.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bigPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the rendering it returns true, and nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The App object is created in a script block before any child is built, because the script
    // block emitted after the children calls methods on charisma.smartui.App.APP.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP = new charisma.smartui.App();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    // The header gets the projectKey and the closure from newIssueLinkClick, which toggles the
    // new-issue panel.
    childTemplateParameters.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ui";
      // getOldChildTemplateComponent hands back the child of this name from the previous build; a
      // null result leads to constructing a new one.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component the child is a detached instance made by the no-argument
      // constructor. Its parameters are set afterwards, and it is not registered with any parent.
      childTemplateComponent = new Header_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("ui");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // The new-issue panel is given what to do when it finishes (onNewIssueFinish) and how to run
    // file actions (getFileAction).
    childTemplateParameters1.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    childTemplateParameters1.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "ni";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new NewIssue_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new NewIssue_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("ni");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    final TemplateComponent childComponent = childTemplateComponent1;
    // An anonymous AbstractWrapper is constructed around the child, and its shouldRenderUnWrapped
    // answers false on every render. The same construction recurs below for the sidebars and for
    // every dialog except the command dialog.
    new AbstractWrapper(childComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }

    }
    ;
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of bigPanel. The id goes through checkId with the same
    // full labeled name that the refresh element id falls back to.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bigPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bigPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel default-layout ");
    // The sb-hid class is chosen at render time from the session flag sidebarHidden, so a freshly
    // rendered page starts in the stored sidebar state. toggleSidebar changes the state later
    // through script.
    if ((Boolean) BaseApplication.getSessionField("sidebarHidden", true)) {
      builderContext.append("sb-hid");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    // The search bar receives the shared searchRequest, filterData and pagerInfo. Its project
    // comes from filterData, so filterData must be non-null at this point.
    childTemplateParameters2.put("searchRequest", searchRequest);
    childTemplateParameters2.put("filterData", filterData);
    childTemplateParameters2.put("project", filterData.getProject());
    childTemplateParameters2.put("pagerInfo", pagerInfo);
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "sp";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new SearchBar_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new SearchBar_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("sp");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    // The sidebars get the project through getProject, a separate secured lookup by projectKey,
    // rather than from filterData as the search bar does.
    childTemplateParameters3.put("project", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    childTemplateParameters3.put("searchRequest", searchRequest);
    childTemplateParameters3.put("filterData", filterData);
    // onWatchFolderSaveOrDelete lets the sidebars report a saved or deleted folder together with a
    // flag telling whether it is a tag.
    childTemplateParameters3.put("onWatchFolderSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onWatchFolderSaveOrDelete());
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "sb";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new Sidebars_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new Sidebars_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("sb");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    final TemplateComponent childComponent1 = childTemplateComponent3;
    // For the sidebars the wrapper answers true only while the session flag sidebarHidden is
    // false, so the answer follows the sidebar state at each render.
    new AbstractWrapper(childComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return !(Boolean) BaseApplication.getSessionField("sidebarHidden", true);
      }

    }
    ;
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // The center column gets a fixed id, passed through checkId with the literal il_center rather
    // than a component-derived name.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("il_center")));
    builderContext.append("\" class=\"jt-bl-center center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.flush();
    Map<String, Object> childTemplateParameters4 = new StringHashMap();
    childTemplateParameters4.put("searchRequest", searchRequest);
    childTemplateParameters4.put("filterData", filterData);
    childTemplateParameters4.put("pagerInfo", pagerInfo);
    // The content child shares the same searchRequest, filterData and pagerInfo as the search bar.
    // It also gets the file action closure and the f parameter, a Boolean converted in
    // initTemplateParameters.
    childTemplateParameters4.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
    childTemplateParameters4.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
    TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent8 != null) {
      String childTemplateName = "c";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new Content_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
    } else {
      childTemplateComponent4 = new Content_HtmlTemplateComponent();
      childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
    }
    childTemplateComponent4.setRefName("c");
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent9 != null) {
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // This second script block comes after the children are built, since it looks up widgets by
    // ref inside the header, the content's issue list and the sidebars.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setNewInlineIssue(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ui"), "newIssueLink"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The client calls back through the methodCall_toggleExceptionExpand event path, which
    // initEventHandlers maps to toggleExceptionExpand.
    builderContext.append("charisma.smartui.App.APP.setExceptionStateToggler(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleExceptionExpand")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Defines a page-level getSelectedIssueId. The command dialog is handed the string
    // "getSelectedIssueId()" as its focusedIssueGetter, which names this function.
    builderContext.append("var getSelectedIssueId = charisma.smartui.App.getSelectedIssueId;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The sidebar toggler is given three elements: the sbToggler widget of the issue list under c,
    // the bigPanel element, and the filters_div widget of the sidebars.
    builderContext.append("charisma.smartui.App.APP.createSidebarToggler(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "c"), "il"), "sbToggler"))));
    builderContext.append("\", []), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bigPanel"))));
    builderContext.append("\", []), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sb"), "filters_div"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    Map<String, Object> childTemplateParameters5 = new StringHashMap();
    // The view settings dialog needs only filterData at build time. showOptions later passes it
    // the tab, the search request and a sort callback.
    childTemplateParameters5.put("filterData", filterData);
    TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent5;
    if (currentTemplateComponent10 != null) {
      String childTemplateName = "vsd";
      childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent5 == null) {
        childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
      } else {
        childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
      }
    } else {
      childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent();
      childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
    }
    childTemplateComponent5.setRefName("vsd");
    TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent11 != null) {
      currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    }
    final TemplateComponent childComponent2 = childTemplateComponent5;
    new AbstractWrapper(childComponent2) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }

    }
    ;
    TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
    // The attachment and screenshot dialogs are built with empty parameter maps. The file actions
    // pass them the issue, the draft comment and the refresh callback when they are opened.
    Map<String, Object> childTemplateParameters6 = new StringHashMap();
    TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent6;
    if (currentTemplateComponent12 != null) {
      String childTemplateName = "aa";
      childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent6 == null) {
        childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
      } else {
        childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
      }
    } else {
      childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent();
      childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
    }
    childTemplateComponent6.setRefName("aa");
    TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent13 != null) {
      currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    }
    final TemplateComponent childComponent3 = childTemplateComponent6;
    new AbstractWrapper(childComponent3) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }

    }
    ;
    TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
    Map<String, Object> childTemplateParameters7 = new StringHashMap();
    TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent7;
    if (currentTemplateComponent14 != null) {
      String childTemplateName = "as";
      childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent7 == null) {
        childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);
      } else {
        childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
      }
    } else {
      childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent();
      childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
    }
    childTemplateComponent7.setRefName("as");
    TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent15 != null) {
      currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
    }
    final TemplateComponent childComponent4 = childTemplateComponent7;
    new AbstractWrapper(childComponent4) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }

    }
    ;
    TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
    Map<String, Object> childTemplateParameters8 = new StringHashMap();
    // focusedIssueGetter is a JavaScript expression string; the other entries are server-side
    // closures and the project. This dialog is built without a wrapper, unlike the other dialogs
    // here.
    childTemplateParameters8.put("focusedIssueGetter", "getSelectedIssueId()");
    childTemplateParameters8.put("selectedIssuesGetter", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedIssuesGetter());
    childTemplateParameters8.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
    childTemplateParameters8.put("getExecutor", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTransactionExecutor());
    childTemplateParameters8.put("project", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent8;
    if (currentTemplateComponent16 != null) {
      String childTemplateName = "cd";
      childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent8 == null) {
        childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);
      } else {
        childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
      }
    } else {
      childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent();
      childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
    }
    childTemplateComponent8.setRefName("cd");
    TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent17 != null) {
      currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
    // The report dialog is built with no parameters. The saveReportLink handler supplies the
    // project and the query when it shows the dialog.
    Map<String, Object> childTemplateParameters9 = new StringHashMap();
    TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent9;
    if (currentTemplateComponent18 != null) {
      String childTemplateName = "ed";
      childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent9 == null) {
        childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent18, childTemplateName, childTemplateParameters9);
      } else {
        childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
      }
    } else {
      childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent();
      childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
    }
    childTemplateComponent9.setRefName("ed");
    TemplateComponent currentTemplateComponent19 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent19 != null) {
      currentTemplateComponent19.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
    }
    final TemplateComponent childComponent6 = childTemplateComponent9;
    new AbstractWrapper(childComponent6) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }

    }
    ;
    TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
    Map<String, Object> childTemplateParameters10 = new StringHashMap();
    // This root-level folder dialog reports through onSaveOrDelete, which works out the tag case
    // from the entity type instead of receiving a flag.
    childTemplateParameters10.put("onSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
    TemplateComponent currentTemplateComponent20 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent10;
    if (currentTemplateComponent20 != null) {
      String childTemplateName = "ewfd";
      childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent10 == null) {
        childTemplateComponent10 = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent20, childTemplateName, childTemplateParameters10);
      } else {
        childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
      }
    } else {
      childTemplateComponent10 = new EditWatchFolderDialog_HtmlTemplateComponent();
      childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
    }
    childTemplateComponent10.setRefName("ewfd");
    TemplateComponent currentTemplateComponent21 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent21 != null) {
      currentTemplateComponent21.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
    }
    final TemplateComponent childComponent7 = childTemplateComponent10;
    new AbstractWrapper(childComponent7) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }

    }
    ;
    TemplateComponent.buildTemplateComponent(childTemplateComponent10, builderContext);
  }

  /**
   * Builds the component tree without writing output. It creates the same children with the same
   * ref names and parameters, in the same order, as renderTemplate, so a change to one method has
   * to be mirrored in the other. It differs in calling buildComponentTree, constructing no
   * wrappers, and giving a detached child its parameters through the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    childTemplateParameters.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ui";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // The null check is written the other way round from renderTemplate but has the same effect:
      // a previous child is reused with new parameters, otherwise a new one is created.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Header_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    childTemplateParameters1.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "ni";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new NewIssue_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new NewIssue_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("searchRequest", searchRequest);
    childTemplateParameters2.put("filterData", filterData);
    // As in renderTemplate, filterData must already be set, since getProject is called on it
    // directly.
    childTemplateParameters2.put("project", filterData.getProject());
    childTemplateParameters2.put("pagerInfo", pagerInfo);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "sp";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new SearchBar_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new SearchBar_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    childTemplateParameters3.put("project", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    childTemplateParameters3.put("searchRequest", searchRequest);
    childTemplateParameters3.put("filterData", filterData);
    childTemplateParameters3.put("onWatchFolderSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onWatchFolderSaveOrDelete());
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "sb";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new Sidebars_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new Sidebars_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    Map<String, Object> childTemplateParameters4 = new StringHashMap();
    childTemplateParameters4.put("searchRequest", searchRequest);
    childTemplateParameters4.put("filterData", filterData);
    childTemplateParameters4.put("pagerInfo", pagerInfo);
    childTemplateParameters4.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
    childTemplateParameters4.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "c";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      } else {
        childTemplateComponent4 = new Content_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new Content_HtmlTemplateComponent(childTemplateParameters4);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    Map<String, Object> childTemplateParameters5 = new StringHashMap();
    childTemplateParameters5.put("filterData", filterData);
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent5;
    if (currentTemplateComponent5 != null) {
      String childTemplateName = "vsd";
      childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent5 != null) {
        childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
      } else {
        childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);
      }
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    } else {
      childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent(childTemplateParameters5);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
    Map<String, Object> childTemplateParameters6 = new StringHashMap();
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent6;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "aa";
      childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent6 != null) {
        childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
      } else {
        childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters6);
      }
      currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    } else {
      childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent(childTemplateParameters6);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
    Map<String, Object> childTemplateParameters7 = new StringHashMap();
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent7;
    if (currentTemplateComponent7 != null) {
      String childTemplateName = "as";
      childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent7 != null) {
        childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
      } else {
        childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters7);
      }
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
    } else {
      childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent(childTemplateParameters7);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
    Map<String, Object> childTemplateParameters8 = new StringHashMap();
    childTemplateParameters8.put("focusedIssueGetter", "getSelectedIssueId()");
    childTemplateParameters8.put("selectedIssuesGetter", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedIssuesGetter());
    childTemplateParameters8.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
    childTemplateParameters8.put("getExecutor", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTransactionExecutor());
    childTemplateParameters8.put("project", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent8;
    if (currentTemplateComponent8 != null) {
      String childTemplateName = "cd";
      childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent8 != null) {
        childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
      } else {
        childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters8);
      }
      currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
    } else {
      childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent(childTemplateParameters8);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
    Map<String, Object> childTemplateParameters9 = new StringHashMap();
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent9;
    if (currentTemplateComponent9 != null) {
      String childTemplateName = "ed";
      childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent9 != null) {
        childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
      } else {
        childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName, childTemplateParameters9);
      }
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
    } else {
      childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent(childTemplateParameters9);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent9, builderContext);
    Map<String, Object> childTemplateParameters10 = new StringHashMap();
    childTemplateParameters10.put("onSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
    TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent10;
    if (currentTemplateComponent10 != null) {
      String childTemplateName = "ewfd";
      childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent10 != null) {
        childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
      } else {
        childTemplateComponent10 = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters10);
      }
      currentTemplateComponent10.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
    } else {
      childTemplateComponent10 = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters10);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent10, builderContext);
  }

  /**
   * Builds the page title. Like each instance method from here on, it first checks whether the
   * thread already has this executor's session. If not, prolog opens one, start begins it and
   * epilog in finally closes it. With an owned session a failure goes to handleException and is
   * replaced by DoNothingException. Inside a caller's session errors pass through, with checked
   * ones wrapped in RuntimeException.
   */
  private String getTitle(final Entity project, final Entity searchRequest) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String qn = "";
      // A saved query of the current user that matches q takes priority. Its name becomes the
      // whole title, with no project or application name appended.
      if (StringUtils.isNotEmpty(((String) getTemplateParameters().get("q")))) {
        Entity query = SavedQueryImpl.findSavedQueryForUser(searchRequest, CurrentUserResidence.getResident(), ((String) getTemplateParameters().get("q")));
        if (!EntityOperations.equals(query, null)) {
          return (String) PrimitiveAssociationSemantics.get(query, "name", String.class, null);
        } else {
          // Without a match, the trimmed query plus a separator becomes the prefix. Emptiness is
          // checked before trimming, so a q of only spaces gives the bare prefix " | ".
          qn = StringUtils.trim(((String) getTemplateParameters().get("q"))) + " | ";
        }
      }
      // For example, q "#Unresolved " with no matching saved query and a project named Alpha gives
      // "#Unresolved | Project: Alpha | " followed by the application name from centralManager. A
      // null project leaves out the project part.
      return qn + (!EntityOperations.equals(project, null) ? "Project: " + (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>") + " | " : "") + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback the command dialog runs after a command is submitted. The executor wraps
   * only the creation of the closure; its invoke runs later, when the dialog calls it, outside
   * this method's transaction handling.
   */
  public _FunctionTypes._void_P0_E0 onCommandSubmit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // While the new-issue panel is visible, only that panel is refreshed; the reload, the
          // message and the folder refresh are skipped.
          if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
          } else {
            // The whole window is reloaded when the select-all control is shown with everything
            // selected. The null-safe helper answers false when that control is absent.
            if (checkSelectAllVisible(((SelectAllIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"))).get("il"))).get("sai")))) {
              Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Issues_RootHtmlTemplateComponent.this));
            }
            // The number of updated issues comes from the command dialog and is formatted with the
            // word issue through PluralUtil into the info message.
            int updatedIssuesCount = ((CommandDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("cd")).getIssuesCount();
            Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Issues_RootHtmlTemplateComponent.this, PluralUtil.format("%d %s updated.", updatedIssuesCount, "issue")));
            // The header's folder list is refreshed only if the header has a uwf child.
            if ((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf") != null) {
              Widget.addCommandResponseSafe((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf"), HtmlTemplate.refresh((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf")));
            }
          }
          // This runs after either branch. With more than one selected issue, each one is passed
          // through a fresh getTransactionExecutor closure, and the first non-null executor found
          // is reverted. With zero or one selected issue nothing is reverted.
          if (QueryOperations.getSize(CommandDialog_HtmlTemplateComponent.get$Context(((CommandDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("cd"))).getSelectedIssues()) > 1) {
            ITransactionExecutor executor = (ITransactionExecutor) Sequence.fromIterable(CommandDialog_HtmlTemplateComponent.get$Context(((CommandDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("cd"))).getSelectedIssues()).select(getTransactionExecutor()).findFirst(new IWhereFilter<CustomIssueExecutor>() {
              public boolean accept(CustomIssueExecutor it) {
                return it != null;
              }
            });
            // castIfInstance turns a result that is not a CustomIssueExecutor into null, and
            // revertExecutor ignores null.
            if (executor != null) {
              revertExecutor(castIfInstance(executor, CustomIssueExecutor.class));
            }
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns a closure that maps an issue to the executor tied to it. While the new-issue panel is
   * visible it returns that panel's executor, whatever issue is passed. Otherwise it returns the
   * issue list's long-transaction executor only when that executor's issue equals the argument. In
   * every other case it returns null, including when the issue list is missing.
   */
  private _FunctionTypes._return_P1_E0<? extends CustomIssueExecutor, ? super Entity> getTransactionExecutor() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P1_E0<CustomIssueExecutor, Entity>() {
        public CustomIssueExecutor invoke(Entity issue) {
          if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            return CustomIssueExecutor.getExecutor(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")));
          } else {
            CustomIssueExecutor executor = getCurrentExecutorForIssue(((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"))).get("il")));
            return (EntityOperations.equals(getExecutorIssue(executor), issue) ? executor : null);
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips the session flag sidebarHidden and updates the client. The flag is flipped first because
   * the check that follows reads the new value.
   */
  public void toggleSidebar() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      BaseApplication.setSessionField("sidebarHidden", !(Boolean) BaseApplication.getSessionField("sidebarHidden", true), true);
      // This step runs when the sidebar has just been shown and the watch-folder sidebar under sb
      // and s is absent. The sidebars are then loaded and the client is told to update its
      // filters_div. When that child already exists, the step is skipped.
      if (!(Boolean) BaseApplication.getSessionField("sidebarHidden", true) && ((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb"))).get("s"))).get("tsb")) == null) {
        Widget.addCommandResponseSafe(((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb")), HtmlTemplate.load(((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb"))));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.APP.updateSidebar(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sb"), "filters_div"))));
            builderContext.append("\", []));");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      // In every case the client receives toggleSidebar with the new flag value, for example
      // toggleSidebar(false) after the sidebar is shown.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.toggleSidebar(");
          builderContext.append(Boolean.toString((Boolean) BaseApplication.getSessionField("sidebarHidden", true)));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns a closure giving the issues a command should apply to. It returns null while the
   * new-issue panel is visible. It returns every issue of filterData when select-all is shown with
   * all selected. Otherwise it returns the entities posted in the hiddenCheckedIssue inputs.
   */
  public _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> selectedIssuesGetter() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P0_E0<Iterable<Entity>>() {
        public Iterable<Entity> invoke() {
          if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            return null;
          } else {
            if (checkSelectAllVisibleForIssues(((SelectAllIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"))).get("il"))).get("sai")))) {
              return filterData.getIssues(true, false);
            } else {
              return ControllerOperations.getLabeledInputValues("hiddenCheckedIssue", Entity.class, true);
            }
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback the sidebars call after a watch folder is saved or deleted, with a flag
   * for tags. A removed folder refreshes filterData, and the header's folder list is refreshed
   * when present. For tags the issue list is reloaded, which does nothing if the list is absent. A
   * null isTag would throw on unboxing.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onWatchFolderSaveOrDelete() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        public void invoke(Entity folder, Boolean isTag) {
          if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isRemoved(folder)) {
            filterData.refresh();
          }
          if ((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf") != null) {
            Widget.addCommandResponseSafe((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf"), HtmlTemplate.refresh((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf")));
          }
          if (isTag) {
            reloadIssueList(((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"))).get("il")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Performs the same steps as onWatchFolderSaveOrDelete, for the root-level folder dialog. Here
   * the tag case is decided by whether the entity is an IssueTag rather than by a passed flag.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSaveOrDelete() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity folder) {
          if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isRemoved(folder)) {
            filterData.refresh();
          }
          boolean isTag = DnqUtils._instanceOf(folder, "IssueTag");
          if ((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf") != null) {
            Widget.addCommandResponseSafe((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf"), HtmlTemplate.refresh((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Header_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ui"))).get("uwf")));
          }
          if (isTag) {
            reloadIssueListOnSave(((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"))).get("il")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Puts the query produced by a new sort order into the search bar's field. showOptions then
   * makes the client click the search button, so the page searches with that query.
   */
  private void refreshAfterSort(final String query) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).setSearchFieldValue(query);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Marks every option of one filter group as checked in filterData, then shows the updated filter
   * results for the query this produces.
   */
  public void checkAll(final BaseField filterGroup, final String anchorId) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String query = filterData.getCheckedOptions().setAllChecked(filterGroup);
      refreshAfterFilter(query, anchorId);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Sets the given filter parameters to checked or unchecked, then refreshes the filter results
   * the same way checkAll does.
   */
  public void checkFilterParam(final Iterable<FilterParam> filterParams, final boolean checked, final String anchorId) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String query = filterData.getCheckedOptions().setChecked(filterParams, checked);
      refreshAfterFilter(query, anchorId);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Updates the filter-results child of the filters sidebar with the new query and its match
   * count, then controls the filter popup on the client.
   */
  private void refreshAfterFilter(String query, String anchorId) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      FilterResults_HtmlTemplateComponent fiterResults = ((FilterResults_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb"))).get("fb"))).get("fr"));
      FilterResults_HtmlTemplateComponent.set$Query(fiterResults, query);
      FilterResults_HtmlTemplateComponent.set$ProjectKey(fiterResults, (String) getTemplateParameters().get("projectKey"));
      // isAnyChecked is read once and used both for the count and for the popup decision below.
      final boolean anyChecked = filterData.getCheckedOptions().isAnyChecked();
      if (anyChecked) {
        // The count runs the query in the project through RequestBuilder for the filter's user
        // with secure() applied, and SizeUtil measures the result. This happens only when some
        // option is checked.
        Iterable<Entity> issues = new RequestBuilder(query, filterData.getProject()).me(filterData.getUser()).secure().issues();
        FilterResults_HtmlTemplateComponent.set$Count(fiterResults, ((SizeUtil) ServiceLocator.getBean("sizeUtil")).getSize(issues));
      } else {
        // With nothing checked, the count is set to -1 and no query runs.
        FilterResults_HtmlTemplateComponent.set$Count(fiterResults, -1);
      }
      Widget.addCommandResponseSafe(fiterResults, HtmlTemplate.load(fiterResults));
      Widget.addCommandResponseSafe(fiterResults, HtmlTemplate.refresh(fiterResults));
      // The popup is shown in every case. With nothing checked, a hide script with argument true
      // is queued right after it.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.Filter.showFilterPopup();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      if (!anyChecked) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.Filter.hideFilterPopup(true);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the attachment dialog for the issue and the draft comment. createOnAttachmentAdd
   * supplies the callback that refreshes the page once a file is attached.
   */
  private void showAddFileDlg(final Entity focusedIssue, final CommentWrapper draftComment) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddAttachmentDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("aa")).showDlg(focusedIssue, draftComment, createOnAttachmentAdd());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Starts a screenshot through the screenshot dialog, using the same refresh callback as uploads.
   */
  private void takeScreenshot(final Entity focusedIssue, final CommentWrapper draftComment) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).takeScreenshot(focusedIssue, draftComment, createOnAttachmentAdd());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Pastes an image through the screenshot dialog, with the same callback as the other file
   * actions.
   */
  private void pasteFromClipboard(final Entity focusedIssue, final CommentWrapper draftComment) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).pasteFromClipboard(focusedIssue, draftComment, createOnAttachmentAdd());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Variant of pasteFromClipboard that calls the dialog's no-preview paste; the callback is the
   * same.
   */
  private void pasteFromClipboardNoPreview(final Entity focusedIssue, final CommentWrapper draftComment) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).pasteFromClipboardNoPreview(focusedIssue, draftComment, createOnAttachmentAdd());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Blocks file actions on an issue that the issue list holds in a long transaction. When the
   * list's current executor belongs to the focused issue, it queues an error message and returns
   * true. A missing issue list, no executor, or an executor for another issue gives false.
   */
  private boolean isFocusedIssueInLongTransaction(final Entity focusedIssue) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      CustomIssueExecutor executor = getCurrentExecutorForFocus(((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"))).get("il")));
      if (executor != null && EntityOperations.equals(executor.getIssue(), focusedIssue)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, "This action is not allowed while issue is not saved."));
        return true;
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
    return false;
  }

  /**
   * Returns the dispatcher for file menu actions, handed to the new-issue panel and the content
   * child. It first refuses issues held in a long transaction, then picks the handler by the
   * FileAction value. A null action makes the switch throw NullPointerException.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super CommentWrapper, ? super FileAction> getFileAction() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P3_E0<Entity, CommentWrapper, FileAction>() {
        public void invoke(Entity issue, CommentWrapper draftComment, FileAction action) {
          if (isFocusedIssueInLongTransaction(issue)) {
            return;
          }
          // Each case delegates to a private method, which opens its own executor transaction if
          // the thread has no session from this executor.
          switch (action) {
            case UPLOAD_FILE:
              showAddFileDlg(issue, draftComment);
              break;
            case TAKE_SCREENSHOT:
              takeScreenshot(issue, draftComment);
              break;
            case PASTE_IMAGE:
              pasteFromClipboard(issue, draftComment);
              break;
            case PASTE_IMAGE_NO_PREVIEW:
              pasteFromClipboardNoPreview(issue, draftComment);
              break;
            default:
              new RuntimeException("Unknown action for file menu!");
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback that the attachment and screenshot dialogs run after adding a file to an
   * issue.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachmentAdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          // The work done so far in the current transient session is committed without ending the
          // session, before any component is refreshed.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            // In the new-issue panel, the attachment panel under ei and atch is marked to outline
            // its last entry and is then refreshed.
            AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))).get("ei"))).get("atch")), true);
            Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))).get("ei"))).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))).get("ei"))).get("atch"))));
          } else {
            // Otherwise the issue's row is looked up in the issue list by the child name built
            // from "i" and the issue. If the list or the row is missing, nothing is refreshed.
            IssueList_HtmlTemplateComponent issuesList = ((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"))).get("il"));
            if (issuesList != null) {
              IssueItem_HtmlTemplateComponent issueTemplate = ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(issuesList).get(ParameterUtil.getParameterString("i", issue)));
              if (issueTemplate != null) {
                issueTemplate.refreshIssue(true, true);
              }
            }
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Looks up the project named by the projectKey parameter, requiring READ_ISSUE. The result is
   * not cached: onEnter and both build methods call it again, the latter for the sidebars and for
   * the command dialog.
   */
  public Entity getProject() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ProjectImpl.findProjectSecured((String) getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE.get());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the view settings dialog on the given tab (0 from the view settings button, 1 from the
   * sort link), passing the shared search request and filterData.
   */
  private void showOptions(final int tab) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((ViewSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vsd")).showDlg(tab, searchRequest, filterData, new _FunctionTypes._void_P1_E0<Iterable<Tuples._2<BaseField, Boolean>>>() {
        public void invoke(Iterable<Tuples._2<BaseField, Boolean>> sortProperties) {
          // A non-null sort list means a new order was chosen. filterData applies it and returns
          // the resulting query, which goes into the search field.
          if (sortProperties != null) {
            refreshAfterSort(filterData.setSort(sortProperties));
          }
          // Whatever the dialog returns, the client then clicks the search bar's submit button, so
          // the page searches again with the field's contents.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sp"), "searchSubmit"))));
              builderContext.append("\", []).click();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issues_RootHtmlTemplateComponent.this)));
        }
      });
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback the new-issue panel calls when it finishes. A created issue goes to
   * newIssuesCreated, which also hides the panel. Otherwise the page-side state is switched back
   * with reflectNewIssuePanel false, leaving the panel's own visibility alone. A null created flag
   * would throw on unboxing.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Issues_RootHtmlTemplateComponent t = this;
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        public void invoke(Entity issue, Boolean created) {
          if (created) {
            t.newIssuesCreated(issue);
          } else {
            setNewIssueVisibility(false, false);
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the header's new-issue click handler. It toggles the panel and also updates the
   * panel's own visible state.
   */
  public _FunctionTypes._void_P0_E0 newIssueLinkClick() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // true ^ x is plain negation, so a visible panel is hidden and a hidden one is shown.
          setNewIssueVisibility(true ^ ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible(), true);
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Switches the page between the issue list and the new-issue panel; nothing happens unless the
   * new-issue child is accessible. The script hides bigPanel while the panel is visible and passes
   * the user's draft entity to the client. It also turns command-dialog letter catching off while
   * the panel is shown.
   */
  public void setNewIssueVisibility(boolean visible, boolean reflectNewIssuePanel) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isAccessible()) {
        // The draft is fetched only when the panel is being shown; when hiding, null is passed to
        // the client.
        final Entity draft = (visible ? ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraft(CurrentUserResidence.getResident()) : null);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bigPanel"))));
            builderContext.append("\", [])).setVisible(");
            builderContext.append(Boolean.toString(true ^ visible));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.APP.setNewIssueActive(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.CommandDialog.instance.setCatchLetters(");
            builderContext.append(Boolean.toString(true ^ visible));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        // The commands toolbar part under c, tb and c is hidden while the panel is visible, if
        // that child exists.
        if (((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"))).get("tb"))).get("c")) != null) {
          ((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"))).get("tb"))).get("c")).setVisible(!visible);
        }
        // Callers that pass false skip updating the panel's own visible state.
        if (reflectNewIssuePanel) {
          ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).setVisible(visible);
        }
        // hide the filters popup, or show it again when leaving the new issue panel
        if (visible) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("charisma.smartui.Filter.hideFilterPopup();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        } else if (filterData.getCheckedOptions().isAnyChecked()) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("charisma.smartui.Filter.showFilterPopup();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Handles a newly created issue. It hides the new-issue panel and makes the content child hold
   * just this issue as created. It then refreshes the content and moves focus to the list on the
   * client.
   */
  public void newIssuesCreated(final Entity i) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      setNewIssueVisibility(false, true);
      // If an earlier creation left issues in the content's created set, the issue list is
      // initialised again before the set is replaced.
      if (!QueryOperations.isEmpty(Content_HtmlTemplateComponent.get$CreatedIssues(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"))))) {
        initIssueList(((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"))).get("il")));
      }
      // The created set is replaced by a singleton rather than appended to, so only the latest
      // issue is held.
      Content_HtmlTemplateComponent.set$CreatedIssues(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")), QueryOperations.singleton(i));
      Widget.addCommandResponseSafe(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")), HtmlTemplate.refresh(((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"))));
      ((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The list calls are wrapped in window.setTimeout with 10 ms, so they run after the
          // current script finishes rather than at once. The script is attached to the content
          // child, not to this component.
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.issuesList.clearSelection();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.issuesList.focus();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.issuesList.outline();");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 10);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, ((Content_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reads the session flag sidebarHidden inside the executor wrapper.
   */
  private boolean getSidebarStatus() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return (Boolean) BaseApplication.getSessionField("sidebarHidden", true);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips the current user's default for showing exception stack traces and pops up a message
   * naming the new state.
   */
  public void toggleExceptionExpand() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Entity userProfile = AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile");
      ((UserProfileImpl) DnqUtils.getPersistentClassInstance(userProfile, "UserProfile")).toggleExceptionView(userProfile);
      // The message reads exceptionsCollapsed after the toggle, so it describes the new state:
      // true gives "collapsed" and false gives "expanded". A null value would throw on unboxing.
      final String msg = "Exception stack traces are " + (((Boolean) PrimitiveAssociationSemantics.get(userProfile, "exceptionsCollapsed", Boolean.class, null)) ? "collapsed" : "expanded") + " by default";
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(msg));
          builderContext.append("\", 2000);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * When the component is driven by an action controller, the four request parameters are
   * converted from strings. projectKey and q become String, p becomes Integer for the first row,
   * and f becomes Boolean for the content child. Without a controller the parameters come from the
   * base class.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("f", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("f"), Boolean.class.getName()));
      return rootMap;
    }

    return super.initTemplateParameters();
  }

  /**
   * Null-safe wrappers around children looked up by ref follow. Each returns false or null, or
   * does nothing, when the child is missing. Some pairs have identical bodies, such as this method
   * and checkSelectAllVisibleForIssues.
   */
  private static boolean checkSelectAllVisible(SelectAllIssues_HtmlTemplateComponent operand) {
    if (null != operand) {
      return operand.isVisibleAndAllSelected();
    }
    return false;
  }

  /**
   * Does nothing for null, which also covers a result that castIfInstance rejected.
   */
  private static void revertExecutor(CustomIssueExecutor operand) {
    if (null != operand) {
      operand.revert();
    }
  }

  /**
   * Returns the issue list's executor in long-transaction state, or null when there is no list.
   * getCurrentExecutorForFocus has the same body.
   */
  private static CustomIssueExecutor getCurrentExecutorForIssue(IssueList_HtmlTemplateComponent operand) {
    if (null != operand) {
      return operand.getCurrentExecutorInLongTransactionState();
    }
    return null;
  }

  /**
   * Returns the executor's issue, or null for a null executor, so the comparison in
   * getTransactionExecutor needs no separate null check.
   */
  private static Entity getExecutorIssue(CustomIssueExecutor operand) {
    if (null != operand) {
      return operand.getIssue();
    }
    return null;
  }

  /**
   * Same body as checkSelectAllVisible; used by selectedIssuesGetter.
   */
  private static boolean checkSelectAllVisibleForIssues(SelectAllIssues_HtmlTemplateComponent operand) {
    if (null != operand) {
      return operand.isVisibleAndAllSelected();
    }
    return false;
  }

  /**
   * Reloads the issue list if it is present; reloadIssueListOnSave has the same body.
   */
  private static void reloadIssueList(IssueList_HtmlTemplateComponent operand) {
    if (null != operand) {
      operand.reload();
    }
  }

  /**
   * Used by onSaveOrDelete; otherwise the same as reloadIssueList.
   */
  private static void reloadIssueListOnSave(IssueList_HtmlTemplateComponent operand) {
    if (null != operand) {
      operand.reload();
    }
  }

  /**
   * Used by isFocusedIssueInLongTransaction; otherwise the same as getCurrentExecutorForIssue.
   */
  private static CustomIssueExecutor getCurrentExecutorForFocus(IssueList_HtmlTemplateComponent operand) {
    if (null != operand) {
      return operand.getCurrentExecutorInLongTransactionState();
    }
    return null;
  }

  /**
   * Initialises the issue list if it is present; newIssuesCreated calls it before replacing the
   * created set.
   */
  private static void initIssueList(IssueList_HtmlTemplateComponent operand) {
    if (null != operand) {
      operand.init();
    }
  }

  /**
   * Returns o cast to type when it is an instance, and null otherwise, so a mismatch never throws
   * ClassCastException. The unchecked cast is guarded by isInstance.
   */
  private static <T> T castIfInstance(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
