/*
 * Renders an issue's links panel as a toolbar, a paged list of linked issues and, when needed, a
 * pager, each built as a child template component. Before each render, the before-render handler
 * reads the link count from the "permittedLinks" IssuesView and rebuilds the pager state from the
 * current offset p. renderTemplate writes the HTML and doBuildComponentTree builds the same child
 * tree without output, so their conditions (total above 0, total above perPage) have to stay in
 * step. Pager clicks change p and toolbar clicks change the search request's detail level; both
 * then refresh the component. Most helpers run their body inside a transaction that they open only
 * when the thread has no session matching the executor's.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinks_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Last issue passed to the issueRefreshed callback; when a different issue arrives, this one's
   * expanded item is closed first.
   */
  private Entity expanedOrEditIssue;

  /**
   * Page size: set to 10 in onEnter, compared with total to decide whether a pager is shown, and
   * used by getLinksToShow as the slice length.
   */
  private int perPage;
  /**
   * Rebuilt by the before-render handler on every render and handed unchanged to the "ilp" pager
   * child.
   */
  private PagerInfo pagerInfo;
  /**
   * Number of permitted links, refreshed before each render; a value of 0 or less renders the
   * "Issue has no links" text and builds no children.
   */
  private int total;
  private Iterable<Entity> linksToShow;
  /**
   * Passed to PagerInfo as its first argument and used by getLinksToShow as the number of links to
   * skip; null is read as 0 everywhere, and pagerClick overwrites it.
   */
  private Integer p;

  /**
   * Each constructor passes its arguments straight to TemplateComponent; the forms that take no
   * template name use "IssueLinks".
   */
  public IssueLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public IssueLinks_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinks", templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent() {
    super(null, null, "IssueLinks");
  }

  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext _context) {
        // Requires the "permittedLinks" parameter to be an IssuesView; reading it here on every
        // render keeps total current after links change between refreshes.
        IssueLinks_HtmlTemplateComponent.this.total = ((IssuesView) IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("permittedLinks")).getPermittedIssuesSize();

        // Worked example: with p null, 23 permitted links and perPage 10, this builds PagerInfo(0,
        // 23, 10, 5); after a pager click sets p to 20, it builds PagerInfo(20, 23, 10, 5).
        IssueLinks_HtmlTemplateComponent.this.pagerInfo = new PagerInfo((IssueLinks_HtmlTemplateComponent.this.p != null ? IssueLinks_HtmlTemplateComponent.this.p : 0), IssueLinks_HtmlTemplateComponent.this.total, IssueLinks_HtmlTemplateComponent.this.perPage, 5);
      }
    };

    // The click event name comes from the "detailLevelLink" widget of the child named "tb", so the
    // handler is bound to that toolbar link rather than to a widget of this component.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Event parameter 0 is the chosen detail-level entity; it is stored on the search
        // request's "detailLevel" association, which getIssueContentStyleClass reads during the
        // next render to pick the wrapper's CSS class.
        DirectedAssociationSemantics.setToOne((Entity) IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"), "detailLevel", HtmlComponentUtil.getParameter(0, Entity.class));

        // Queues a redraw so the list is rendered again at the new detail level.
        IssueLinks_HtmlTemplateComponent.this.refreshAndFocus();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Supplies the executor that every transaction-wrapped helper below reads through
    // this.executor.
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Falls back to the current user's search request when none was passed, because rendering, the
    // toolbar child and the detail-level handler all read "searchRequest".
    if (EntityOperations.equals((Entity) getTemplateParameters().get("searchRequest"), null)) {
      getTemplateParameters().put("searchRequest", SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
    }

    // Entering the component always restarts at the first page with 10 links per page.
    IssueLinks_HtmlTemplateComponent.this.perPage = 10;
    IssueLinks_HtmlTemplateComponent.this.p = 0;
    // total still holds whatever an earlier render left in it (0 on a new instance), so this pager
    // is provisional; the before-render handler replaces it using the fresh count.
    if (total > perPage) {
      IssueLinks_HtmlTemplateComponent.this.pagerInfo = new PagerInfo(0, total, perPage, 5);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void renderTemplate(Map<String, Object> map, final TBuilderContext _context) {
    // Takes the element id from the request parameter "id", falling back to the full labeled name
    // of "issueLinks"; registering it as the refresh element lets HtmlTemplate.refresh redraw this
    // outer div.
    String id = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("issueLinks"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it has written the output, nothing else is rendered for
    // this component.
    if (tryRenderHidden(map, _context, id)) {
      return;
    }

    // Opens the outer panel div; its cn attribute carries the ref path of "issueLinks" and its id
    // is HTML-escaped.
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("issueLinks"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("issueLinks"))));
    _context.append("\"");
    _context.append(" class=\"jt-panel links-tab\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();


    _context.appendIndent();
    _context.append("<div class=\"jt-panel-content\">");
    _context.appendNewLine();
    _context.increaseIndent();
    // The empty case writes only text, which matches doBuildComponentTree skipping every child
    // when total is not positive.
    if (total <= 0) {
      _context.appendIndent();
      _context.append("Issue has no links");
      _context.appendNewLine();
    } else {
      _context.appendIndent();
      _context.append("<div");
      _context.append(" cn=\"");
      _context.append(_context.getCurrentTemplateComponent().getRefPath("issuesContent"));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent"))));
      _context.append("\"");
      // Combines the fixed class with the detail-level class, for example "issues-wrapper oneLine"
      // at summary level, or "issues-wrapper " when the level matches none of the three known
      // levels.
      _context.append(" class=\"issues-wrapper ");
      _context.append(((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).getIssueContentStyleClass());
      _context.append("\"");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      // The toolbar child only needs the search request (whose detail level it changes) and the
      // issue.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("searchRequest", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent _childTemplateComponent;
      TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
      if (_parentTemplateComponent != null) {
        String _componentName = "tb";
        // Reusing the previous child named "tb" keeps its state across refreshes; only its
        // parameters are replaced.
        _childTemplateComponent = _context.getOldChildTemplateComponent(_componentName);
        if (_childTemplateComponent == null) {
          _childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(_parentTemplateComponent, _componentName, childTemplateParameters);
        } else {
          _childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created standalone and is not attached to any
        // parent.
        _childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent();
        _childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      _childTemplateComponent.setRefName("tb");
      _parentTemplateComponent = _context.getCurrentTemplateComponent();
      if (_parentTemplateComponent != null) {
        _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(_childTemplateComponent, _context);
      // The content child receives the current page slice, the search request, the expand
      // callback, filter data and the add-file action.
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // Calling getLinksToShow here evaluates the slice using the p and perPage values in force at
      // render time.
      childTemplateParameters1.put("linksToShow", ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).getLinksToShow());
      childTemplateParameters1.put("searchRequest", (Entity) ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).getTemplateParameters().get("searchRequest"));
      // A new issueRefreshed callback is passed on each render, but it shares expanedOrEditIssue
      // through this instance, so the tracking survives re-renders.
      childTemplateParameters1.put("issueRefreshed", ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).issueRefreshed());
      childTemplateParameters1.put("filterData", (FilterData) _context.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) _context.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));

      TemplateComponent _childTemplateComponent1;
      TemplateComponent _parentTemplateComponent1 = _context.getCurrentTemplateComponent();
      if (_parentTemplateComponent1 != null) {
        String _componentName1 = "ilc";
        _childTemplateComponent1 = _context.getOldChildTemplateComponent(_componentName1);
        if (_childTemplateComponent1 == null) {
          _childTemplateComponent1 = new IssueLinksContent_HtmlTemplateComponent(_parentTemplateComponent1, _componentName1, childTemplateParameters1);
        } else {
          _childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        _childTemplateComponent1 = new IssueLinksContent_HtmlTemplateComponent();
        _childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      _childTemplateComponent1.setRefName("ilc");
      _parentTemplateComponent1 = _context.getCurrentTemplateComponent();
      if (_parentTemplateComponent1 != null) {
        _parentTemplateComponent1.addChildTemplateComponent(_childTemplateComponent1.getTemplateName(), _childTemplateComponent1);
      }

      TemplateComponent.buildTemplateComponent(_childTemplateComponent1, _context);
      // The pager appears only when links exceed one page: with perPage 10, a total of 10 shows no
      // pager and a total of 11 shows one.
      if (((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).total > ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).perPage) {
        _context.appendIndent();
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // Reads the pagerInfo field directly, so it depends on the before-render handler having
        // already rebuilt it for this render.
        childTemplateParameters2.put("pagerInfo", IssueLinks_HtmlTemplateComponent.this.pagerInfo);
        // The pager reports the selected value through this callback, which stores it in p and
        // refreshes.
        childTemplateParameters2.put("pagerClick", ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).pagerClick());

        TemplateComponent _childTemplateComponent2;
        TemplateComponent _parentTemplateComponent2 = _context.getCurrentTemplateComponent();
        if (_parentTemplateComponent2 != null) {
          String _componentName2 = "ilp";
          _childTemplateComponent2 = _context.getOldChildTemplateComponent(_componentName2);
          if (_childTemplateComponent2 == null) {
            _childTemplateComponent2 = new IssueLinksPager_HtmlTemplateComponent(_parentTemplateComponent2, _componentName2, childTemplateParameters2);
          } else {
            _childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          _childTemplateComponent2 = new IssueLinksPager_HtmlTemplateComponent();
          _childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
        _childTemplateComponent2.setRefName("ilp");
        _parentTemplateComponent2 = _context.getCurrentTemplateComponent();
        if (_parentTemplateComponent2 != null) {
          _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
        }

        TemplateComponent.buildTemplateComponent(_childTemplateComponent2, _context);
        _context.appendNewLine();
      }
      // A deferred script inside the wrapper hands the widget ids of "issuesContent" and
      // "issueLinks" to the client-side linked-issue list updater.
      _context.appendIndent();
      _context.append("<script type=\"text/javascript\"");
      _context.append(LinkUtil.DEFER_STRING);
      _context.append(">");
      _context.appendIndent();
      _context.appendIndent();
      _context.append("charisma.smartui.FullScreenIssue.updateLinkedIssueList(cr.findGlobal(\"");
      _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "issuesContent"))));
      _context.append("\", []), cr.findGlobal(\"");
      _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "issueLinks"))));
      _context.append("\", []));");
      _context.appendNewLine();
      _context.appendNewLine();
      _context.append("</script>");
      _context.appendNewLine();
      // Closes the issues-wrapper div; the next two closings end the panel-content div and then
      // the outer panel div.
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</div>");
      _context.appendNewLine();
    }
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();

    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doBuildComponentTree(Map<String, Object> map, TBuilderContext _context) {
    if (total > 0) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("searchRequest", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent _childTemplateComponent;
      TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
      if (_parentTemplateComponent != null) {
        String _componentName = "tb";
        _childTemplateComponent = _context.getOldChildTemplateComponent(_componentName);
        if (_childTemplateComponent != null) {
          _childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          _childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(_parentTemplateComponent, _componentName, childTemplateParameters);
        }
        _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
      } else {
        _childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(childTemplateParameters);
      }

      // Recursion lets the toolbar child register its own subtree before the content child is
      // created.
      TemplateComponent.buildComponentTree(_childTemplateComponent, _context);

      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters1.put("linksToShow", ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).getLinksToShow());
      childTemplateParameters1.put("searchRequest", (Entity) ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).getTemplateParameters().get("searchRequest"));
      childTemplateParameters1.put("issueRefreshed", ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).issueRefreshed());
      childTemplateParameters1.put("filterData", (FilterData) _context.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) _context.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));

      TemplateComponent _childTemplateComponent1;
      TemplateComponent _parentTemplateComponent1 = _context.getCurrentTemplateComponent();
      if (_parentTemplateComponent1 != null) {
        String _componentName1 = "ilc";
        _childTemplateComponent1 = _context.getOldChildTemplateComponent(_componentName1);
        if (_childTemplateComponent1 != null) {
          _childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          _childTemplateComponent1 = new IssueLinksContent_HtmlTemplateComponent(_parentTemplateComponent1, _componentName1, childTemplateParameters1);
        }
        _parentTemplateComponent1.addChildTemplateComponent(_childTemplateComponent1.getTemplateName(), _childTemplateComponent1);
      } else {
        _childTemplateComponent1 = new IssueLinksContent_HtmlTemplateComponent(childTemplateParameters1);
      }

      TemplateComponent.buildComponentTree(_childTemplateComponent1, _context);
      // Uses the same total-versus-perPage test as renderTemplate, so the pager exists in the tree
      // exactly when it is rendered.
      if (((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).total > ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).perPage) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters2.put("pagerInfo", IssueLinks_HtmlTemplateComponent.this.pagerInfo);
        childTemplateParameters2.put("pagerClick", ((IssueLinks_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).pagerClick());

        TemplateComponent _childTemplateComponent2;
        TemplateComponent _parentTemplateComponent2 = _context.getCurrentTemplateComponent();
        if (_parentTemplateComponent2 != null) {
          String _componentName2 = "ilp";
          _childTemplateComponent2 = _context.getOldChildTemplateComponent(_componentName2);
          if (_childTemplateComponent2 != null) {
            _childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            _childTemplateComponent2 = new IssueLinksPager_HtmlTemplateComponent(_parentTemplateComponent2, _componentName2, childTemplateParameters2);
          }
          _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
        } else {
          _childTemplateComponent2 = new IssueLinksPager_HtmlTemplateComponent(childTemplateParameters2);
        }

        TemplateComponent.buildComponentTree(_childTemplateComponent2, _context);
      }
    }
  }

  /**
   * Refreshes this component inside a transaction, using the same session-ownership pattern as the
   * helpers below.
   */
  public void refreshAndFocus() {
    final ITransactionExecutor executor0 = this.executor;
    // Becomes true only when this call opens its own session; only then does it start the
    // transaction, handle failures and run epilog.
    boolean transactionManager = false;
    TransientStoreSession currentSession0 = executor0.getThreadSession();
    // A session that is already open and is the executor's own is reused, so nested calls do not
    // open a second transaction.
    if (currentSession0 == null || currentSession0 != executor0.getSession()) {
      currentSession0 = executor0.prolog();
      transactionManager = true;
    }

    try {
      if (transactionManager) {
        executor0.start();
      }

      // Queues the refreshed HTML of this component as a command response for the client.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

    } catch (Throwable _t) {
      // When this call owns the transaction, the executor handles the error and DoNothingException
      // is thrown; otherwise unchecked exceptions are rethrown as they are and checked ones are
      // wrapped in RuntimeException.
      if (transactionManager) {
        executor0.handleException(_t);
        throw new DoNothingException();
      } else if (_t instanceof RuntimeException) {
        throw (RuntimeException) _t;
      } else {
        throw new RuntimeException(_t);
      }
    } finally {
      // epilog receives the session that prolog returned and runs only when this call opened it.
      if (transactionManager) {
        executor0.epilog(currentSession0);
      }
    }
  }

  /**
   * Returns a callback the content child calls with an issue when it is expanded or edited; the
   * transaction here covers only creating the closure, not its later invocations.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    final ITransactionExecutor executor0 = this.executor;
    boolean transactionManager = false;
    TransientStoreSession currentSession0 = executor0.getThreadSession();
    if (currentSession0 == null || currentSession0 != executor0.getSession()) {
      currentSession0 = executor0.prolog();
      transactionManager = true;
    }

    try {
      if (transactionManager) {
        executor0.start();
      }

      // closes the previously expanded issue when another one is expanded or edited
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(final Entity issue) {
          // Acts only when an issue was recorded earlier and it differs from the one just
          // reported; reporting the same issue again closes nothing.
          if (!(EntityOperations.equals(IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue, null)) && !(EntityOperations.equals(IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue, issue))) {
            // Looks up the earlier issue's item among the "ilc" child's components by the "i"
            // parameter string of that issue, and closes it only if the item exists and its
            // "descriptionExpanded" parameter is true.
            if ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueLinksContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get("ilc")).get(ParameterUtil.getParameterString("i", IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue)) != null && (Boolean) ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueLinksContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get("ilc")).get(ParameterUtil.getParameterString("i", IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue))).getTemplateParameters().get("descriptionExpanded")) {
              ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueLinksContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get("ilc")).get(ParameterUtil.getParameterString("i", IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue))).closeIssue();
            }
          }
          // Records the reported issue in every case. Example: reporting A and then B closes A if
          // it is expanded and leaves B recorded; reporting B again then does nothing.
          IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue = issue;
        }
      };

    } catch (Throwable _t) {
      if (transactionManager) {
        executor0.handleException(_t);
        throw new DoNothingException();
      } else if (_t instanceof RuntimeException) {
        throw (RuntimeException) _t;
      } else {
        throw new RuntimeException(_t);
      }
    } finally {
      if (transactionManager) {
        executor0.epilog(currentSession0);
      }
    }
  }

  /**
   * Returns the current page of permitted links by skipping p links and taking (p + perPage) − p,
   * which is perPage. Example: p 20 and perPage 10 skip 20 and take 10, giving links 21 to 30.
   */
  private Iterable<Entity> getLinksToShow() {
    final ITransactionExecutor executor0 = this.executor;
    boolean transactionManager = false;
    TransientStoreSession currentSession0 = executor0.getThreadSession();
    if (currentSession0 == null || currentSession0 != executor0.getSession()) {
      currentSession0 = executor0.prolog();
      transactionManager = true;
    }

    try {
      if (transactionManager) {
        executor0.start();
      }

      // Reads "permittedLinks" again rather than the linksToShow field, so the slice reflects the
      // sequence at call time.
      return QueryOperations.take(QueryOperations.skip(((IssuesView) getTemplateParameters().get("permittedLinks")).getSourceSequence(), (p != null ? p : 0)), (p != null ? p + perPage : perPage) - (p != null ? p : 0));

    } catch (Throwable _t) {
      if (transactionManager) {
        executor0.handleException(_t);
        throw new DoNothingException();
      } else if (_t instanceof RuntimeException) {
        throw (RuntimeException) _t;
      } else {
        throw new RuntimeException(_t);
      }
    } finally {
      if (transactionManager) {
        executor0.epilog(currentSession0);
      }
    }
  }

  /**
   * Returns the pager's callback: it stores the value it receives in p and refreshes, after which
   * the before-render handler rebuilds pagerInfo and getLinksToShow slices from the new offset.
   */
  private _FunctionTypes._void_P1_E0<? super Integer> pagerClick() {
    final ITransactionExecutor executor0 = this.executor;
    boolean transactionManager = false;
    TransientStoreSession currentSession0 = executor0.getThreadSession();
    if (currentSession0 == null || currentSession0 != executor0.getSession()) {
      currentSession0 = executor0.prolog();
      transactionManager = true;
    }

    try {
      if (transactionManager) {
        executor0.start();
      }

      return new _FunctionTypes._void_P1_E0<Integer>() {
        public void invoke(final Integer page) {
          IssueLinks_HtmlTemplateComponent.this.p = page;

          Widget.addCommandResponseSafe(IssueLinks_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinks_HtmlTemplateComponent.this));
        }
      };

    } catch (Throwable _t) {
      if (transactionManager) {
        executor0.handleException(_t);
        throw new DoNothingException();
      } else if (_t instanceof RuntimeException) {
        throw (RuntimeException) _t;
      } else {
        throw new RuntimeException(_t);
      }
    } finally {
      if (transactionManager) {
        executor0.epilog(currentSession0);
      }
    }
  }

  /**
   * Maps the search request's detail level to a CSS class: SUMMARY gives "oneLine", PROPERTIES
   * "twoLine", DESCRIPTION "threeLine", and any other level an empty string.
   */
  public String getIssueContentStyleClass() {
    final ITransactionExecutor executor0 = this.executor;
    boolean transactionManager = false;
    TransientStoreSession currentSession0 = executor0.getThreadSession();
    if (currentSession0 == null || currentSession0 != executor0.getSession()) {
      currentSession0 = executor0.prolog();
      transactionManager = true;
    }

    try {
      if (transactionManager) {
        executor0.start();
      }

      String styleClass = "";
      // Each branch fetches the detail level again through the SearchRequest persistent class,
      // comparing it with the three DetailLevelImpl constants in order and stopping at the first
      // match.
      if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("searchRequest"), "SearchRequest")).getDetailLevel((Entity) getTemplateParameters().get("searchRequest")), DetailLevelImpl.SUMMARY.get())) {
        styleClass = "oneLine";
      } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("searchRequest"), "SearchRequest")).getDetailLevel((Entity) getTemplateParameters().get("searchRequest")), DetailLevelImpl.PROPERTIES.get())) {
        styleClass = "twoLine";
      } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("searchRequest"), "SearchRequest")).getDetailLevel((Entity) getTemplateParameters().get("searchRequest")), DetailLevelImpl.DESCRIPTION.get())) {
        styleClass = "threeLine";
      }
      return styleClass;

    } catch (Throwable _t) {
      if (transactionManager) {
        executor0.handleException(_t);
        throw new DoNothingException();
      } else if (_t instanceof RuntimeException) {
        throw (RuntimeException) _t;
      } else {
        throw new RuntimeException(_t);
      }
    } finally {
      if (transactionManager) {
        executor0.epilog(currentSession0);
      }
    }
  }

}
