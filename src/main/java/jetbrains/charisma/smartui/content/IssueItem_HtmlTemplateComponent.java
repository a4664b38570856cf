/*
 * Renders one issue as an item of an issue list and manages that item's view state and editing.
 * The template parameters carry the issue entity together with the flags descriptionExpanded,
 * commentsExpanded, historyExpanded and edit. Both rendering and tree building use the edit flag
 * to choose one child: an edit child ("ei") or a view child ("vi"). Click handlers and the public
 * methods change those flags and then redraw the item by queuing a component refresh plus
 * JavaScript responses for the browser. A per-item CustomIssueExecutor handles saving, long
 * transactions and reverts. An entity listener, registered in onEnter and removed in onDestroy,
 * redraws the item when the issue changes elsewhere.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The item keeps no state of its own beyond the listener and logger. All view state sits in the
 * template parameters, so a re-render with the same parameter map reproduces the same view.
 */
public class IssueItem_HtmlTemplateComponent extends TemplateComponent  {

  /**
   * Shared class logger; in this class it only writes one trace line per redraw, from redrawIssue.
   */
  protected static Log log = LogFactory.getLog(IssueItem_HtmlTemplateComponent.class);

  /**
   * Created and registered for the issue in onEnter. The same instance is handed to
   * removeListenerSafe in onDestroy, so it has to be kept rather than rebuilt.
   */
  private IEntityListener listener;
  private boolean hasError;

  /**
   * Child form: no action controller, and the parent component owns this item. The constructors
   * differ only in which of controller, parent, template name and parameters they pass on to
   * TemplateComponent.
   */
  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters)  {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName)  {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters)  {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters)  {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms use the fixed template name "IssueItem" with neither a controller nor a
   * parent; the parameterless one starts with no parameter map.
   */
  public IssueItem_HtmlTemplateComponent(Map<String,Object> templateParameters)  {
    super(null, null, "IssueItem", templateParameters);
  }

  public IssueItem_HtmlTemplateComponent()  {
    super(null, null, "IssueItem");
  }

  /**
   * Wires client events to methods. The view child's collapse widget toggles the description,
   * three separate widgets all call toggleComments, a before-render hook fills in issueChange, and
   * a named method-call event runs setTextCopierDescription. Each event name is resolved through a
   * chain of child reference names (vi, ip, iacd, ir, ct, cs, ac), so renaming a child's reference
   * in its template breaks the matching handler.
   */
  protected void initEventHandlers()  {
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vi").getWidget("collapse").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The unboxing cast depends on onEnter having put false here when the key was absent.
          // Expanded leads to collapse, collapsed leads to expand, and collapsing also closes
          // comments.
          if ((Boolean)getTemplateParameters().get("descriptionExpanded")) {
            collapseDescription();
          } else {
            expandDescription();
          }
        }
      }));
    // Comment toggle inside the view child's ip panel, iacd section.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "iacd"), "ct").getWidget("toggleCommentsDiv").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          toggleComments();
        }
      }));
    // Same toggle widget name, but under the ir section of the ip panel; both sections drive the
    // same commentsExpanded flag.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "ir"), "ct").getWidget("toggleCommentsDiv").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          toggleComments();
        }
      }));
    // The close link inside the comments section (cs) also goes through toggleComments. Clicking
    // it while comments are shown therefore hides them.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "cs"), "ac").getWidget("closeCommentsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          toggleComments();
        }
      }));
    // Runs before every render. When the caller passed no issueChange, it fetches the current
    // user's change record for this issue and stores it in the parameters. The view child built in
    // renderTemplate then receives a filled value.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          if (EntityOperations.equals((Entity)getTemplateParameters().get("issueChange"), null)) {
            getTemplateParameters().put("issueChange", IssueChangeImpl.getIssueChange(CurrentUserResidence.getResident(), (Entity)getTemplateParameters().get("issue")));
          }
        }
      };
    // The client fires this named event when it needs the issue's plain description. The server
    // answers by assigning that text to charisma.smartui.TextCopier.TEXT.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setTextCopierDescription")) {
        public void handle() {
          setTextCopierDescription();
        }
      });
  }

  /**
   * Creates this item's executor in "list" mode and routes its lifecycle callbacks back into the
   * item. Each override first lets the executor update its own state (the super call, or revert)
   * and only then updates the UI.
   */
  protected void createExecutor()  {
    this.executor = new CustomIssueExecutor("list") {
      @Override
      public void onSwitchToLongTransaction(FieldRequiredException e) {
        // A FieldRequiredException moves the save into a long transaction. The parent list is told
        // which executor is now pending (getMe() is the executor itself), and the item shows the
        // "Issue is not saved" banner with that exception's message.
        super.onSwitchToLongTransaction(e);
        IssueItem_HtmlTemplateComponent.this.setCurrentExecutorInLongTransactionState(getMe());
        IssueItem_HtmlTemplateComponent.this.setIssueSavedState(e);
      }

      @Override
      public void onLogicException(LogicException e) {
        // Business-rule failure: the executor's changes are reverted first, then the message is
        // shown as an error and the item is redrawn with focus. This order makes the redraw show
        // the reverted issue.
        super.revert();
        Widget.addCommandResponseSafe(IssueItem_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(IssueItem_HtmlTemplateComponent.this, e.getMessage()));
        IssueItem_HtmlTemplateComponent.this.refreshIssue(false, true);
      }

      @Override
      public void onCommitLongTransaction() {
        // The pending changes were saved. The parent list's pending executor is cleared with null,
        // and the redraw recomputes the saved-state banner from the executor's last exception.
        super.onCommitLongTransaction();
        IssueItem_HtmlTemplateComponent.this.setCurrentExecutorInLongTransactionState(null);
        IssueItem_HtmlTemplateComponent.this.refreshIssue(false, true);
      }

      @Override
      public void onRevertLongTransaction() {
        // The pending changes were dropped. revertNotSavedIssue shows an info message and redraws
        // without focus.
        super.onRevertLongTransaction();
        IssueItem_HtmlTemplateComponent.this.revertNotSavedIssue();
      }
    };
  }

  /**
   * Each of the four boolean flags defaults to false only when absent, so a value passed in by the
   * caller or kept from an earlier entry is preserved. Every later (Boolean) cast of these keys
   * relies on this.
   */
  protected void onEnter()  {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if (getTemplateParameters().get("historyExpanded") == null) {
      getTemplateParameters().put("historyExpanded", false);
    }
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }

    // Binds the executor to this component and the issue. getCustomIssueExecutor dereferences
    // this.executor, so createExecutor must already have run.
    getCustomIssueExecutor().init(this, (Entity)getTemplateParameters().get("issue"));

    // At the summary detail level, comments are forced closed whatever the caller passed. Example:
    // detailLevel SUMMARY with commentsExpanded true becomes false; any other level keeps true.
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.SUMMARY.get())) {
      getTemplateParameters().put("commentsExpanded", false);
    }

    // Registering on the issue entity makes updates to that issue reach this item's listener. See
    // createListener for when it actually redraws.
    this.listener = createListener();
    EventsMultiplexer.getInstance().addListener((Entity)getTemplateParameters().get("issue"), listener);
  }

  protected void onDestroy()  {
    // The finally makes super.onDestroy run even if disposing the executor or removing the
    // listener throws.
    try {
      getCustomIssueExecutor().dispose();
      EventsMultiplexer.removeListenerSafe((Entity)getTemplateParameters().get("issue"), listener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext)  {
    // The container id is computed from the issue and the labeled input name "issueContainer". It
    // is stored as the refresh element id so that later refresh responses target this div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    setRefreshElementId(id);

    // When tryRenderHidden returns true, it has taken over the output for this item and nothing
    // more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // Opening container div: cn gets the ref path, while p0 and iid both get the issue converted
    // to a string by the typeConvertManager bean, HTML-escaped.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContainer"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id goes through checkId with the same label and issue used for the refresh id above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    // The class list always includes three optional slots separated by spaces. Example: expanded
    // true, edit false, resolved true gives "issueContainer expanded  resolved", with two spaces
    // where the edit token is missing.
    builderContext.append(" class=\"issueContainer ");
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.append("expanded");
    }
    builderContext.append(" ");
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      builderContext.append("editMode");
    }
    builderContext.append(" ");
    // Resolved state is read from the persistent Issue class each render, so a resolved issue gets
    // the resolved class without any flag in the parameters.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append("\"");
    builderContext.append(" iid=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // The edit flag picks exactly one child. EditIssue "ei" receives only the issue and the
    // onEditFinish callback; ViewIssue "vi" receives the display state. A child kept from the
    // previous render is reused with the new parameters instead of being constructed again.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      builderContext.appendIndent();
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // onEditFinish() is called on each render in edit mode, so the edit child gets a freshly
      // built callback every time.
      childTemplateParameters.put("onEditFinish", ((IssueItem_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onEditFinish());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ei";
        // Lookup by the child template name finds the child created in an earlier render, if there
        // is one.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built standalone and is not attached to any
        // parent.
        childTemplateComponent = new EditIssue_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The reference name must stay "ei". refreshIssue and the edit flow locate this child by
      // that name.
      childTemplateComponent.setRefName("ei");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registration under the template name ("ei" for a child created here) is what lets
        // getChildrenTemplateComponents(this).get("ei") find it later.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // The view child receives every display flag except edit and historyExpanded. issueChange is
      // whatever the before-render hook left in the parameters.
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      childTemplateParameters.put("commentsExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ViewIssue_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The reference name "vi" is the first step of every child path used by the click handlers,
      // updateCommentsPresentation, redrawIssue and the listener.
      childTemplateComponent.setRefName("vi");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup inside the container at the increased indent, before the
      // closing div below.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }

    // Closes the container div opened above, at the original indent level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same ei or vi child with the same parameters as renderTemplate, but writes no
   * markup. The two methods must choose children identically, or the component tree and the
   * rendered HTML would disagree about which child exists.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext)  {
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onEditFinish", ((IssueItem_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onEditFinish());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ei";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is re-registered with the parent on every build, reused or new, so lookups by
        // name keep working after a rebuild.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so its own subtree is built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      childTemplateParameters.put("commentsExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ViewIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Flips edit mode after checking UPDATE access. checkAccess runs before the flip, so if it
   * throws, the flag stays as it was. The refresh then re-renders the container with the other
   * child.
   */
  public void toggleEditMode() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Transaction wrapper shared by every method below. If the thread has no session, or one that
    // is not this executor's, prolog opens one: this call owns it, starts it and closes it in
    // epilog. Otherwise the call joins the caller's session. Nested calls, such as refreshIssue
    // inside toggleEditMode, therefore run in one transaction.
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity)getTemplateParameters().get("issue"));
          }
        }, "You have no access rights to edit this issue.");
      // Example: edit false becomes true, and the refresh then renders the EditIssue child instead
      // of the view.
      getTemplateParameters().put("edit", !(Boolean)getTemplateParameters().get("edit"));
      refreshIssue(false, true);
    } catch (Throwable ex) {
      // An owning call reports the failure through the executor and throws DoNothingException in
      // its place. A joining call rethrows, wrapping checked throwables in RuntimeException, so
      // the outermost owner handles it.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Reached from onRevertLongTransaction. Shows an info message with the issue's id, then redraws
   * without focus, which also recomputes the saved-state banner.
   */
  protected void revertNotSavedIssue() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The message is queued before the redraw's responses, so it comes ahead of them in the
      // response list.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Changes in issue " + ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getId((Entity)getTemplateParameters().get("issue")) + " were reverted."));
      redrawIssue(false);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Forwards to the parent, so this item must be a direct child of an
   * IssueList_HtmlTemplateComponent or the cast throws ClassCastException. A null argument, as
   * passed from onCommitLongTransaction, means no long transaction is pending.
   */
  public void setCurrentExecutorInLongTransactionState(CustomIssueExecutor executor) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      ((IssueList_HtmlTemplateComponent)getParentTemplateComponent()).setCurrentExecutorInLongTransactionState(executor);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Records the current user's touch on the issue in a transient session, then sets
   * descriptionExpanded and redraws with focus.
   */
  private void expandDescription() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The commit and abort below run only when no transient session was current before this
      // call. Otherwise the session is left for its outer owner to finish.
      boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession transientSession = DnqUtils.beginTransientSession("expandDescription_0");
      try {
        IssueChangeImpl.touch(CurrentUserResidence.getResident(), (Entity)getTemplateParameters().get("issue"));
      } catch (Throwable sessionEx) {
        if (newTransientSession) {
          TransientStoreUtil.abort(sessionEx, transientSession);
        }
        if (sessionEx instanceof RuntimeException) {
          throw (RuntimeException)sessionEx;
        }
        throw new RuntimeException(sessionEx);
      } finally {
        if (newTransientSession) {
          TransientStoreUtil.commit(transientSession);
        }
      }
      // Set only after the touch succeeded. If the touch fails, the description stays collapsed.
      getTemplateParameters().put("descriptionExpanded", true);
      refreshIssue(false, true);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Resets both description and comments flags before a single redraw with focus. Expanding again
   * therefore starts with comments hidden.
   */
  private void collapseDescription() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      getTemplateParameters().put("descriptionExpanded", false);
      getTemplateParameters().put("commentsExpanded", false);
      refreshIssue(false, true);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Flips commentsExpanded and redraws without focus. It then queues a script that syncs the
   * commentsShown class on the two toggle widgets with the new value.
   */
  public void toggleComments() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Example: commentsExpanded false becomes true; the script below then adds commentsShown on
      // both widgets.
      getTemplateParameters().put("commentsExpanded", !(Boolean)getTemplateParameters().get("commentsExpanded"));
      refreshIssue(false, false);
      updateCommentsPresentation();
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Queues one eval response that adds or removes the commentsShown CSS class on the toggleComment
   * widget of both the ir and the iacd sections under vi/ip. Both widgets always get the same
   * state, taken from commentsExpanded.
   */
  public void updateCommentsPresentation() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if ((Boolean)getTemplateParameters().get("commentsExpanded")) {
        // Widget ids are passed through stringLiteral before being placed inside the JavaScript
        // string passed to cr.findGlobal.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "vi"), "ip"), "ir"), "toggleComment"))));
              builderContext.append("\", [])).addClass(\"commentsShown\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "vi"), "ip"), "iacd"), "toggleComment"))));
              builderContext.append("\", [])).addClass(\"commentsShown\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
      } else {
        // Mirror of the branch above, with removeClass in place of addClass.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "vi"), "ip"), "ir"), "toggleComment"))));
              builderContext.append("\", [])).removeClass(\"commentsShown\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "vi"), "ip"), "iacd"), "toggleComment"))));
              builderContext.append("\", [])).removeClass(\"commentsShown\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Redraws the item and then calls the issueRefreshed callback from the parameters with the
   * issue. When outlineLastAttachment is true, the attachment panel of the visible child is told
   * to outline its last attachment: atch inside ei in edit mode, or atchs inside vi only when the
   * description is expanded. With the view collapsed, nothing is marked.
   */
  public void refreshIssue(boolean outlineLastAttachment, boolean focus) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The outline flag is set on the panel before redrawIssue queues the refresh, so the
      // refreshed markup can reflect it.
      if (outlineLastAttachment) {
        if ((Boolean)getTemplateParameters().get("edit")) {
          AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ei"))).get("atch")), true);
        } else {
          if ((Boolean)getTemplateParameters().get("descriptionExpanded")) {
            AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("vi"))).get("atchs")), true);
          }
        }
      }
      // focus is passed through to the client's selectItem call. The issueRefreshed callback
      // invoked next has no null check, so the parameters must contain it.
      redrawIssue(focus);

      ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("issueRefreshed")).invoke((Entity)getTemplateParameters().get("issue"));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Core redraw used by most state changes. It clears the filter data's user objects, copies
   * descriptionExpanded into an existing vi child, and queues a refresh of this component. It then
   * queues a script that registers the container with the client issue list and selects it with
   * the current flags, and finally updates the not-saved banner.
   */
  private void redrawIssue(final Boolean focus) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The issue id is looked up only when trace logging is enabled.
      if (log.isTraceEnabled()) {
        log.trace("[" + ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getId((Entity)getTemplateParameters().get("issue")) + "] Redraw. Focus: " + focus);
      }
      ((FilterData)getTemplateParameters().get("filterData")).clearUserObjects();
      // The flag is copied into the view child before the refresh, so the child renders with the
      // new value. When no vi child is registered, this step is skipped.
      if ((ViewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("vi") != null) {
        ((ViewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("vi")).getTemplateParameters().put("descriptionExpanded", (Boolean)getTemplateParameters().get("descriptionExpanded"));
      }
      // Queues the server-side re-render of this component; the scripts below are queued after it.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // Example output with the description collapsed, comments closed, no editing and focus true:
      // addOrUpdateItem(cr.findGlobal("<id>", ["<issue>"])).selectItem(false, false, false, true);
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var item = charisma.smartui.App.APP.issuesList.addOrUpdateItem(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
            builderContext.append("\", [\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)getTemplateParameters().get("issue"))));
            builderContext.append("\"])).selectItem(");
            builderContext.append(Boolean.toString((Boolean)getTemplateParameters().get("descriptionExpanded")));
            builderContext.append(", ");
            builderContext.append(Boolean.toString((Boolean)getTemplateParameters().get("commentsExpanded")));
            builderContext.append(", ");
            builderContext.append(Boolean.toString((Boolean)getTemplateParameters().get("edit")));
            builderContext.append(", ");
            builderContext.append(Boolean.toString((Boolean)focus));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      // Queued last, after the refresh and selection script, so the banner update comes after the
      // refreshed container in the response list.
      setIssueSavedState();
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns the item to its resting state: all four flags false, then a redraw without focus. The
   * executor is not called here.
   */
  public void closeIssue() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      getTemplateParameters().put("descriptionExpanded", false);
      getTemplateParameters().put("commentsExpanded", false);
      getTemplateParameters().put("historyExpanded", false);
      getTemplateParameters().put("edit", false);
      redrawIssue(false);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds the callback handed to the EditIssue child, invoked with true to submit or false to
   * cancel. Submit checks UPDATE access and then tryFlush; if tryFlush returns false, the callback
   * returns and edit mode stays on. Cancel reverts the executor's changes. Either path that
   * reaches the end leaves edit mode through toggleEditMode.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // t captures this component for the anonymous classes below. The callback runs later, after
      // this method's wrapper has already closed any transaction it opened.
      final IssueItem_HtmlTemplateComponent t = this;
      return new _FunctionTypes._void_P1_E0<Boolean>() {
          public void invoke(Boolean submit) {
            if (submit) {
              UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
                  public Boolean invoke() {
                    return ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)t.getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity)t.getTemplateParameters().get("issue"));
                  }
                }, "You have no rights to update this issues.");
              // A false result returns without toggling, so the editor stays open with its unsaved
              // input.
              if (!(CustomIssueExecutor.getExecutor(t).tryFlush())) {
                return;
              }
            } else {
              // Cancel discards the executor's changes before edit mode is switched off.
              CustomIssueExecutor.getExecutor(t).revert();
            }
            // toggleEditMode checks UPDATE access again before flipping edit back to false, and
            // redraws with focus.
            t.toggleEditMode();
          }
        };
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Derives the banner from the executor's last FieldRequiredException; null means the issue
   * counts as saved and any banner is removed.
   */
  private void setIssueSavedState() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      setIssueSavedState(getCustomIssueExecutor().getLastException());
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Queues a script for the issue container. With an exception, it prepends an
   * "issue-is-not-saved" div holding the message, but only if no such child exists yet; with null,
   * it removes any such div. The existing-child check keeps repeated failures from stacking
   * banners.
   */
  private void setIssueSavedState(final FieldRequiredException fre) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (fre != null) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var mainDiv = $(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
              builderContext.append("\", [\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)getTemplateParameters().get("issue"))));
              builderContext.append("\"]));");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The class name is split into "." + "issue-is-not-saved" inside the JavaScript,
              // which builds the same selector as ".issue-is-not-saved".
              builderContext.append("if (mainDiv.children(\".\" + \"issue-is-not-saved\").length == 0) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("mainDiv.prepend(\"");
              // saveBuffer and restoreBuffer with ESCAPE_STRING_LITERAL capture the div's HTML and
              // escape it as a whole for the JavaScript string. The message was already
              // HTML-escaped, so it is escaped once for each layer.
              builderContext.saveBuffer();
              builderContext.append("<div");
              builderContext.append(" class=\"issue-is-not-saved\"");
              builderContext.append(">");
              builderContext.append("Issue is not saved: ");
              builderContext.append(HtmlStringUtil.html(fre.getMessage()));
              builderContext.append("</div>");
              builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
      } else {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var mainDiv = $(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
              builderContext.append("\", [\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)getTemplateParameters().get("issue"))));
              builderContext.append("\"]));");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The saved case removes every banner child of the container; if none exists, this
              // removes nothing.
              builderContext.append("mainDiv.children(\".\" + \"issue-is-not-saved\").remove();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds the listener that redraws the item without focus when the issue entity is updated. It
   * returns early while the item is in edit mode or the executor is in a long transaction.
   */
  private IEntityListener createListener() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      return new EntityAdapter<Entity>() {
          @Override
          public void updatedSync(Entity old, final Entity current) {
            // In edit mode or a long transaction, the redraw and panel refreshes below are skipped
            // entirely.
            if ((Boolean)getTemplateParameters().get("edit") || getCustomIssueExecutor().isLongTransaction()) {
              return;
            }
            redrawIssue(false);
            // When getAttachments returns a different object for old and current, the view child's
            // attachments panel (atchs) and comments panel (cs) each get their own refresh
            // response on top of the item redraw.
            if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).getAttachments(old) != ((IssueImpl)DnqUtils.getPersistentClassInstance(current, "Issue")).getAttachments(current)) {
              Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("vi"))).get("atchs")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("vi"))).get("atchs"))));
              Widget.addCommandResponseSafe(((Comments_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("vi"))).get("cs")), HtmlTemplate.refresh(((Comments_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("vi"))).get("cs"))));
            }
          }
        };
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Looks up the executor bound to this component through CustomIssueExecutor.getExecutor, inside
   * the transaction wrapper. onEnter, onDestroy, the listener and setIssueSavedState all reach the
   * executor this way.
   */
  public CustomIssueExecutor getCustomIssueExecutor() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      return CustomIssueExecutor.getExecutor(this);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Turns the issue's description blob into plain text with wiki markup removed, with the issue
   * passed to setIssueLinkissue. It then queues a script assigning that text to
   * charisma.smartui.TextCopier.TEXT.
   */
  public void setTextCopierDescription() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The first builder gets no component argument and only produces the string. The second
      // builder wraps that string in an eval response.
      final String description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(((CharismaWikiProcessorRemoveMarkup)CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description"))).setIssueLinkissue((Entity)getTemplateParameters().get("issue")).processSafe(builderContext));
            builderContext.appendNewLine();
          }
        }, false);
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.TextCopier.TEXT = \"");
            // restoreBuffer escapes the description as a JavaScript string literal, so quotes and
            // line breaks in it cannot end the assignment early.
            builderContext.saveBuffer();
            builderContext.append(description);
            builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
