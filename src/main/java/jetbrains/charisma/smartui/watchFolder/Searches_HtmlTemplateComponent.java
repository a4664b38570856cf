/*
 * Renders a watch-folder area: a hidden ticker span, two sidebars (tags under "tsb", saved
 * searches under "sqsb") that share one counts object, an edit dialog "ewfd", and a popup menu
 * "wfm" inside the "wfMenu" div. Client events drive it. A click on the menu's settings widget
 * opens the dialog, a click on pin toggles the folder's pinned state and refreshes the sidebar
 * that holds it, and each ticker tick updates saved-search counts. A showMenu call loads the menu
 * for one folder and positions it. onEnter registers with the sideBarUpdater bean and builds the
 * per-user sidebar settings, and onDestroy unregisters. The private actions share one pattern:
 * they either join the thread's current transaction or open their own.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.charisma.smartui.filter.SideBarUpdater;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Searches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by both sidebars through their "counts" parameter. The before-render handler replaces
   * it with a fresh instance each time it runs, so values set through append$Counts or set$Counts
   * last only until then.
   */
  private WatchFolderCounts counts;
  /**
   * Created in onEnter for the "user" parameter and passed to the "tsb" sidebar as "wfSettings".
   * It stays null until onEnter has run.
   */
  private WatchFolderSidebarSettings tagsSettings;
  /**
   * Created in onEnter alongside tagsSettings and passed to the "sqsb" sidebar as "wfSettings". It
   * is null before onEnter.
   */
  private WatchFolderSidebarSettings savedSearchSettings;

  /**
   * Attaches to a parent component with no action controller of its own.
   */
  public Searches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, refName, parameters);
  }

  public Searches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  /**
   * Top-level variant: it is bound to an action controller and has no parent component.
   */
  public Searches_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> parameters) {
    super(actionController, null, refName, parameters);
  }

  public Searches_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(actionController, parentTemplateComponent, refName, parameters);
  }

  /**
   * Standalone variants with no controller or parent take the fixed ref name "Searches".
   */
  public Searches_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "Searches", parameters);
  }

  public Searches_HtmlTemplateComponent() {
    super(null, null, "Searches");
  }

  /**
   * Registers the click handlers for widgets of the "wfm" menu child, the tick handler for this
   * component's own ticker, the before-render hook that rebuilds counts, and the showMenu
   * method-call event.
   */
  protected void initEventHandlers() {
    // The clicked widget's parameter 0 is the folder entity, which the edit dialog opens on.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "wfm").getWidget("showSettingsDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Searches_HtmlTemplateComponent.this.showEditWatchFolderDialog(HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
    // Pin click: parameter 0 is the folder and the "user" template parameter is whose pin state
    // changes.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "wfm").getWidget("pin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The new state is the negation of isNotUnpinned. For example, if isNotUnpinned returns
        // true, setPinned receives false, so each click flips the state.
        boolean pinned = !((WatchFolderImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "WatchFolder")).isNotUnpinned((Entity) Searches_HtmlTemplateComponent.this.getTemplateParameters().get("user"), HtmlComponentUtil.getParameter(0, Entity.class));
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "WatchFolder")).setPinned((Entity) Searches_HtmlTemplateComponent.this.getTemplateParameters().get("user"), pinned, HtmlComponentUtil.getParameter(0, Entity.class));
        // The menu is closed before the sidebar refresh is queued, so both client commands go out
        // in the same response.
        Searches_HtmlTemplateComponent.this.hideMenu();
        // IssueTag folders are shown in "tsb" and all other folders in "sqsb", so only the sidebar
        // that lists this folder is refreshed.
        if (DnqUtils._instanceOf(HtmlComponentUtil.getParameter(0, Entity.class), "IssueTag")) {
          Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb"))));
        } else {
          Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb"))));
        }
      }
    }));

    // Each tick updates counts on the saved-search sidebar "sqsb" only. The tag sidebar gets no
    // tick update here.
    this.addEventHandler(new TemplateEventHandler(getWidget("countIssuesTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")).updateCountsTick();
      }
    }));

    // Builds a new WatchFolderCounts for the "project" parameter each time it runs. Its timer lets
    // the counts object start and stop the client-side ticker.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        final Searches_HtmlTemplateComponent component = Searches_HtmlTemplateComponent.this;
        // start and stop emit client commands for the "countIssuesTicker" widget. start passes the
        // requested Period as the tick interval, and stop halts ticking.
        TimerControlledObject timer = new TimerControlledObject() {
          public void start(Period interval) {
            Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.start(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), interval));
          }

          public void stop() {
            Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.stop(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId()));
          }
        };
        Searches_HtmlTemplateComponent.this.counts = new WatchFolderCounts(timer, (Entity) Searches_HtmlTemplateComponent.this.getTemplateParameters().get("project"));
      }
    };
    // Event parameters arrive as "__param__folder" and "__param__isTag". If isTag is missing, the
    // booleanValue unboxing fails.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showMenu")) {
      @Override
      public void handle() {
        Searches_HtmlTemplateComponent.this.showMenu(ControllerOperations.getEventParameter("__param__folder", Entity.class), ControllerOperations.getEventParameter("__param__isTag", Boolean.class).booleanValue());
      }
    });
  }

  /**
   * The executor created here is the one the private actions below use to join or open a
   * transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter that returns this so calls can be chained. The before-render handler overwrites
   * the value.
   */
  public Searches_HtmlTemplateComponent append$Counts(WatchFolderCounts counts) {
    this.counts = counts;
    return this;
  }

  /**
   * The listener registered here must be removed in onDestroy. Both settings objects are built
   * from the current "user" parameter, so they reflect the user at entry time.
   */
  protected void onEnter() {
    ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).addListener(this);
    tagsSettings = new TagsSidebarSettings((Entity) getTemplateParameters().get("user"));
    savedSearchSettings = new SavedQuerySidebarSettings((Entity) getTemplateParameters().get("user"), true);
  }

  /**
   * The finally block makes sure the base cleanup runs even if removing the listener throws.
   */
  protected void onDestroy() {
    try {
      ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).removeListener(this);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Emits HTML in a fixed order: the ticker span, the tag sidebar, the saved-search sidebar, the
   * edit dialog, and then the "wfMenu" popup div holding the menu. Child ref names must match the
   * ones the handlers look up.
   */
  protected void renderTemplate(Map<String, Object> parameters, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("countIssuesTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before being written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("countIssuesTicker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The interval is fixed at 5000, turned into text by the typeConvertManager bean, then
    // escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(5000))));
    builderContext.append("\"");
    // The span only carries the ticker widget, so it is hidden and has no content.
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    {
      // Each child block follows the same steps. It reuses the previous child with this ref name
      // if one exists and swaps in new parameters, otherwise it creates the child. It then
      // registers the child with the current component and builds it into the output.
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      componentParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      // Both sidebars receive the same counts instance, so a count update through it is visible to
      // both.
      componentParameters.put("counts", counts);
      componentParameters.put("wfSettings", tagsSettings);
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "tsb";
        // Reusing the previous child keeps its state across re-renders. Only its template
        // parameters are replaced.
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        if (curComponent == null) {
          curComponent = new WatchFoldersSideBar_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        } else {
          curComponent.setTemplateParameters(componentParameters);
        }
      } else {
        // With no current component, the child is created detached and gets its parameters
        // afterwards.
        curComponent = new WatchFoldersSideBar_HtmlTemplateComponent();
        curComponent.setTemplateParameters(componentParameters);
      }
      curComponent.setRefName("tsb");
      TemplateComponent oldParentComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentComponent != null) {
        oldParentComponent.addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      }
      TemplateComponent.buildTemplateComponent(curComponent, builderContext);
    }
    {
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      componentParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      componentParameters.put("counts", counts);
      // The same child template as "tsb", differing only in which settings object it receives.
      componentParameters.put("wfSettings", savedSearchSettings);
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "sqsb";
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        if (curComponent == null) {
          curComponent = new WatchFoldersSideBar_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        } else {
          curComponent.setTemplateParameters(componentParameters);
        }
      } else {
        curComponent = new WatchFoldersSideBar_HtmlTemplateComponent();
        curComponent.setTemplateParameters(componentParameters);
      }
      curComponent.setRefName("sqsb");
      TemplateComponent oldParentComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentComponent != null) {
        oldParentComponent.addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      }
      TemplateComponent.buildTemplateComponent(curComponent, builderContext);
    }
    {
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      // Passes the callback returned by onSaveOrDelete, which the dialog receives as its
      // "onSaveOrDelete" parameter.
      componentParameters.put("onSaveOrDelete", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "ewfd";
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        if (curComponent == null) {
          curComponent = new EditWatchFolderDialog_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        } else {
          curComponent.setTemplateParameters(componentParameters);
        }
      } else {
        curComponent = new EditWatchFolderDialog_HtmlTemplateComponent();
        curComponent.setTemplateParameters(componentParameters);
      }
      curComponent.setRefName("ewfd");
      TemplateComponent oldParentComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentComponent != null) {
        oldParentComponent.addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      }
      new AbstractWrapper(curComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(curComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfMenu"))));
    builderContext.append("\"");
    // This div is the popup that showMenu and hideMenu address by widget id through cr.findGlobal.
    builderContext.append(" class=\"jt-panel popupComponent watchFolderMenu\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    {
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      // The menu gets only the user here. Its folder and folder type are set later, when showMenu
      // runs.
      componentParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "wfm";
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        if (curComponent == null) {
          curComponent = new WatchFolderMenu_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        } else {
          curComponent.setTemplateParameters(componentParameters);
        }
      } else {
        curComponent = new WatchFolderMenu_HtmlTemplateComponent();
        curComponent.setTemplateParameters(componentParameters);
      }
      curComponent.setRefName("wfm");
      TemplateComponent oldParentComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentComponent != null) {
        oldParentComponent.addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      }
      new AbstractWrapper(curComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(curComponent, builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same four children ("tsb", "sqsb", "ewfd", "wfm") with the same parameters as
   * renderTemplate but emits no HTML. Keep the two methods in step when adding or changing
   * children.
   */
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext builderContext) {
    {
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      componentParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      componentParameters.put("counts", counts);
      componentParameters.put("wfSettings", tagsSettings);
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "tsb";
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        // An existing child keeps its identity and only gets new parameters. Either way it is
        // registered under the current component.
        if (curComponent != null) {
          curComponent.setTemplateParameters(componentParameters);
        } else {
          curComponent = new WatchFoldersSideBar_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        }
        (templateComponent).addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      } else {
        // With no current component, the child is created with its parameters passed through the
        // constructor instead of a setter.
        curComponent = new WatchFoldersSideBar_HtmlTemplateComponent(componentParameters);
      }
      TemplateComponent.buildComponentTree(curComponent, builderContext);
    }

    {
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      componentParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      componentParameters.put("counts", counts);
      componentParameters.put("wfSettings", savedSearchSettings);
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "sqsb";
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        if (curComponent != null) {
          curComponent.setTemplateParameters(componentParameters);
        } else {
          curComponent = new WatchFoldersSideBar_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        }
        (templateComponent).addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      } else {
        curComponent = new WatchFoldersSideBar_HtmlTemplateComponent(componentParameters);
      }
      TemplateComponent.buildComponentTree(curComponent, builderContext);
    }

    {
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      // The callback is built again here, so each tree build gives the dialog a fresh closure over
      // this component.
      componentParameters.put("onSaveOrDelete", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "ewfd";
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        if (curComponent != null) {
          curComponent.setTemplateParameters(componentParameters);
        } else {
          curComponent = new EditWatchFolderDialog_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        }
        (templateComponent).addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      } else {
        curComponent = new EditWatchFolderDialog_HtmlTemplateComponent(componentParameters);
      }
      TemplateComponent.buildComponentTree(curComponent, builderContext);
    }

    {
      Map<String, Object> componentParameters = new StringHashMap<Object>();
      // Like the rendered menu, the tree-built menu starts with only the user.
      componentParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent curComponent;
      if (templateComponent != null) {
        String refName = "wfm";
        curComponent = builderContext.getOldChildTemplateComponent(refName);
        if (curComponent != null) {
          curComponent.setTemplateParameters(componentParameters);
        } else {
          curComponent = new WatchFolderMenu_HtmlTemplateComponent(templateComponent, refName, componentParameters);
        }
        (templateComponent).addChildTemplateComponent(curComponent.getTemplateName(), curComponent);
      } else {
        curComponent = new WatchFolderMenu_HtmlTemplateComponent(componentParameters);
      }
      TemplateComponent.buildComponentTree(curComponent, builderContext);
    }

  }

  /**
   * Hides the popup menu, then opens the "ewfd" dialog on the folder. If the thread already has
   * this executor's session, it runs inside that transaction. Otherwise it opens one with prolog
   * and start and always closes it with epilog.
   */
  private void showEditWatchFolderDialog(Entity folder) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the current transaction when it already belongs to this executor
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Called while a transaction is active, so hideMenu takes its join branch instead of opening
      // a nested one.
      hideMenu();
      ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ewfd")).showDlg(folder);
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and
      // DoNothingException is thrown in its place. Otherwise the error propagates, with checked
      // exceptions wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Returns the dialog's save/delete callback. The transaction wraps only the creation of the
   * closure, so the closure's later invocation runs under whatever transaction is current then.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSaveOrDelete() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the current transaction when it already belongs to this executor
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Searches_HtmlTemplateComponent component = this;
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity folder) {
          // An IssueTag folder selects "tsb" and any other folder selects "sqsb". That sidebar is
          // expanded and its counts refreshed.
          final boolean isTag = DnqUtils._instanceOf(folder, "IssueTag");
          WatchFoldersSideBar_HtmlTemplateComponent wf = isTag ? (WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(component).get("tsb") : (WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(component).get("sqsb");
          (((WatchFolderSidebarSettings) wf.getTemplateParameters().get("wfSettings"))).setExpanded(true);
          wf.refreshCounts();
          ((_FunctionTypes._void_P2_E0) component.getTemplateParameters().get("onWatchFolderSaveOrDelete")).invoke(folder, isTag);
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Points the "wfm" menu at the folder, sets its type to "tag" or "saved search", reloads and
   * refreshes it, then emits script that shows "wfMenu" next to the toggle link of the matching
   * sidebar's "wf" child.
   */
  private void showMenu(final Entity folder, final boolean isTag) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the current transaction when it already belongs to this executor
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      WatchFolderMenu_HtmlTemplateComponent.set$WatchFolder((WatchFolderMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfm"), folder);
      WatchFolderMenu_HtmlTemplateComponent.set$FolderType((WatchFolderMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfm"), isTag ? "tag" : "saved search");
      // The menu is loaded before it is refreshed, both as client commands on the menu widget.
      Widget.addCommandResponseSafe(((WatchFolderMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfm")), HtmlTemplate.load(((WatchFolderMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfm"))));
      Widget.addCommandResponseSafe(((WatchFolderMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfm")), HtmlTemplate.refresh(((WatchFolderMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("wfm"))));
      // The two script branches differ only in the sidebar child, "tsb" or "sqsb", whose
      // "toggleMenuLink" anchors the popup.
      if (isTag) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Widget ids go through stringLiteral so they can sit safely inside the generated
            // JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "wfMenu"))));
            builderContext.append("\", []).show(false, cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tsb"), "wf"), "toggleMenuLink"))));
            builderContext.append("\", [\"");
            // The folder is passed as a one-element argument array, turned into text by the
            // typeConvertManager bean and escaped the same way as the ids.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(folder)));
            builderContext.append("\"]));");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "wfMenu"))));
            builderContext.append("\", []).show(false, cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sqsb"), "wf"), "toggleMenuLink"))));
            builderContext.append("\", [\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(folder)));
            builderContext.append("\"]));");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Queues client script that hides the "wfMenu" popup. It uses the same join-or-open transaction
   * pattern as the other actions, so it can be called from handlers that already hold a
   * transaction.
   */
  private void hideMenu() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the current transaction when it already belongs to this executor
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "wfMenu"))));
          builderContext.append("\", []).hide();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Null-tolerant accessor: a null component yields null instead of throwing.
   */
  public static WatchFolderCounts get$Counts(Searches_HtmlTemplateComponent t) {
    WatchFolderCounts value = null;
    if (t != null) {
      value = t.counts;
    }
    return value;
  }

  /**
   * Returns the value it stored. When t is null, nothing is stored and null is returned whatever
   * value was passed.
   */
  public static WatchFolderCounts set$Counts(Searches_HtmlTemplateComponent t, WatchFolderCounts value) {
    if (t != null) {
      t.counts = value;
      return value;
    } else {
      return null;
    }
  }
}
