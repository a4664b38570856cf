/*
 * Renders and controls an inline pane for reporting a new issue. The pane holds a bookmarklet
 * block, a commands toolbar shown only to users with command access, and an embedded issue editor
 * bound to the current user's draft issue. show and hide load or unload the template, emit
 * JavaScript responses, and start or dispose the custom issue executor. The editor's finish
 * callback checks permission and summary, flushes pending edits, reports the draft and then hands
 * the result to the caller's "onFinish" parameter. Every public and private operation runs its
 * body through the same join-or-open transaction wrapper on the component's executor.
 */
package jetbrains.charisma.smartui.newInplaceIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.welcomeScreen.Bookmarklet_HtmlTemplateComponent;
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
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "NewIssue". Its visible and draft fields are the only state it keeps
 * between requests; child components are rebuilt or reused by name on each render.
 */
public class NewIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Tri-state flag: null until show or hide first runs, and isVisible reports null as false. show
   * sets it to true only after all its responses are queued; hide sets it to false first.
   */
  private Boolean visible;

  /**
   * Cached draft issue entity. getDraft fills it lazily, and a submitted report sets it back to
   * null so the next getDraft fetches a fresh draft. renderTemplate and doBuildComponentTree read
   * the field directly, so the editor gets null until getDraft has run at least once.
   */
  private Entity draft;

  /**
   * Each constructor forwards to the base with either a parent component or an action controller,
   * and passes null for whichever is missing.
   */
  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level constructors with no parent and no controller use the fixed template name
   * "NewIssue".
   */
  public NewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewIssue", templateParameters);
  }

  public NewIssue_HtmlTemplateComponent() {
    super(null, null, "NewIssue");
  }

  /**
   * Registers the "methodCall_login" event. The login link script emitted by isAccessible calls
   * this event path with "__param__returnTo" set to the page location, and the handler passes that
   * value on to login.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.login(ControllerOperations.<String>getEventParameter("__param__returnTo", String.class));
      }
    });
  }

  /**
   * Installs a CustomIssueExecutor in "new" mode. Its overrides only add JavaScript eval responses
   * that show or hide the inline system popup, so the user sees why a save was held back and the
   * popup clears once the long transaction ends.
   */
  protected void createExecutor() {
    executor = new CustomIssueExecutor("new") {
      // Called when a required-field failure moves editing into a long transaction. The popup text
      // is the exception message passed through stringLiteral, so quotes in the message cannot end
      // the generated JavaScript string early.
      public void onSwitchToLongTransaction(final FieldRequiredException fre) {
        NewIssue_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"Issue is not saved: \" + \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(fre.getMessage()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NewIssue_HtmlTemplateComponent.this)));
      }

      // The base handling runs first, and only then is the popup hidden, so any response the base
      // adds comes before the hide script.
      public void onLogicException(LogicException e) {
        super.onLogicException(e);
        NewIssue_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NewIssue_HtmlTemplateComponent.this)));
      }

      // Committing or reverting the long transaction ends the pending state, so both callbacks
      // hide the popup shown by onSwitchToLongTransaction.
      public void onCommitLongTransaction() {
        NewIssue_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NewIssue_HtmlTemplateComponent.this)));
      }

      public void onRevertLongTransaction() {
        NewIssue_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NewIssue_HtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Gives the executor obtained for this component a reference back to this template. show, hide
   * and the finish callback all fetch the same executor through getExecutor, so this must run
   * before they do.
   */
  protected void onEnter() {
    CustomIssueExecutor.getExecutor(this).setTemplate(this);
  }

  /**
   * Emits the pane markup. The element id comes from the "id" parameter and falls back to the
   * labeled name "newIssuePane". It is registered as the refresh target before tryRenderHidden, so
   * a hidden render still has a target for later refreshes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssuePane"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane"))));
    builderContext.append("\"");
    builderContext.append(" class=\"newIssue\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"newIssueBookmarklet\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The bookmarklet child is always given shortDescription = true. An old child with the same
      // name is reused with new parameters, so its state survives a re-render; it is created fresh
      // only when none exists.
      Map<String,Object> bookmarklet_params = new StringHashMap<Object>();
      bookmarklet_params.put("shortDescription", true);
      TemplateComponent bookmarkletParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent bookmarklet;
      if (bookmarkletParent != null) {
        bookmarklet = builderContext.getOldChildTemplateComponent("Bookmarklet");
        if (bookmarklet == null) {
          bookmarklet = new Bookmarklet_HtmlTemplateComponent(bookmarkletParent, "Bookmarklet", bookmarklet_params);
        } else {
          bookmarklet.setTemplateParameters(bookmarklet_params);
        }
      } else {
        bookmarklet = new Bookmarklet_HtmlTemplateComponent();
        bookmarklet.setTemplateParameters(bookmarklet_params);
      }
      bookmarklet.setRefName("Bookmarklet");
      TemplateComponent bookmarkletOwner = builderContext.getCurrentTemplateComponent();
      // Registering the child under its template name is what lets getOldChildTemplateComponent
      // find it on the next render.
      if (bookmarkletOwner != null) {
        bookmarkletOwner.addChildTemplateComponent(bookmarklet.getTemplateName(), bookmarklet);
      }
      TemplateComponent.buildTemplateComponent(bookmarklet, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new editMode issueContainer\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The toolbar block is emitted only when the current user has command access.
      // doBuildComponentTree applies the same test, so the "nictb" child exists exactly when its
      // markup exists.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident()))
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"jt-toolbar\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        Map<String,Object> nictb_params = new StringHashMap<Object>();
        // Forwards this component's own "addFileAction" parameter unchanged. If the caller did not
        // supply it, the map lookup yields null and the toolbar receives null.
        nictb_params.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        TemplateComponent nictbParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent nictb;
        if (nictbParent != null) {
          nictb = builderContext.getOldChildTemplateComponent("nictb");
          if (nictb == null) {
            nictb = new CommandsToolbarPart_HtmlTemplateComponent(nictbParent, "nictb", nictb_params);
          } else {
            nictb.setTemplateParameters(nictb_params);
          }
        } else {
          nictb = new CommandsToolbarPart_HtmlTemplateComponent();
          nictb.setTemplateParameters(nictb_params);
        }
        nictb.setRefName("nictb");
        TemplateComponent nictbOwner = builderContext.getCurrentTemplateComponent();
        if (nictbOwner != null) {
          nictbOwner.addChildTemplateComponent(nictb.getTemplateName(), nictb);
        }
        TemplateComponent.buildTemplateComponent(nictb, builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The editor child "ei" gets the cached draft and a new finish callback on every render.
    // Building that callback runs createOnEditFinish's transaction wrapper again each time.
    Map<String,Object> ei_params = new StringHashMap<Object>();
    ei_params.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
    ei_params.put("onEditFinish", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnEditFinish());
    TemplateComponent eiParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent ei;
    if (eiParent != null) {
      ei = builderContext.getOldChildTemplateComponent("ei");
      if (ei == null) {
        ei = new EditIssue_HtmlTemplateComponent(eiParent, "ei", ei_params);
      } else {
        ei.setTemplateParameters(ei_params);
      }
    } else {
      ei = new EditIssue_HtmlTemplateComponent();
      ei.setTemplateParameters(ei_params);
    }
    ei.setRefName("ei");
    TemplateComponent eiOwner = builderContext.getCurrentTemplateComponent();
    if (eiOwner != null) {
      eiOwner.addChildTemplateComponent(ei.getTemplateName(), ei);
    }
    TemplateComponent.buildTemplateComponent(ei, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing HTML. It must use the same child
   * names ("Bookmarklet", "nictb", "ei"), the same command-access test and the same parameters.
   * Otherwise reuse by name fails between the two passes, and refresh cannot find "ei".
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      TemplateComponent bookmarklet;
      Map<String,Object> bookmarklet_params = new StringHashMap<Object>();
      bookmarklet_params.put("shortDescription", true);
      TemplateComponent bookmarkletParent = builderContext.getCurrentTemplateComponent();
      if (bookmarkletParent != null) {
        bookmarklet = builderContext.getOldChildTemplateComponent("Bookmarklet");
        if (bookmarklet != null) {
          bookmarklet.setTemplateParameters(bookmarklet_params);
        } else {
          bookmarklet = new Bookmarklet_HtmlTemplateComponent(bookmarkletParent, "Bookmarklet", bookmarklet_params);
        }
        bookmarkletParent.addChildTemplateComponent(bookmarklet.getTemplateName(), bookmarklet);
      } else {
        bookmarklet = new Bookmarklet_HtmlTemplateComponent(bookmarklet_params);
      }
      TemplateComponent.buildComponentTree(bookmarklet, builderContext);
    }
    {
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident()))
      {
        TemplateComponent nictb;
        Map<String,Object> nictb_params = new StringHashMap<Object>();
        nictb_params.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        TemplateComponent nictbParent = builderContext.getCurrentTemplateComponent();
        if (nictbParent != null) {
          nictb = builderContext.getOldChildTemplateComponent("nictb");
          if (nictb != null) {
            nictb.setTemplateParameters(nictb_params);
          } else {
            nictb = new CommandsToolbarPart_HtmlTemplateComponent(nictbParent, "nictb", nictb_params);
          }
          nictbParent.addChildTemplateComponent(nictb.getTemplateName(), nictb);
        } else {
          nictb = new CommandsToolbarPart_HtmlTemplateComponent(nictb_params);
        }
        TemplateComponent.buildComponentTree(nictb, builderContext);
      }
    }
    TemplateComponent ei;
    Map<String,Object> ei_params = new StringHashMap<Object>();
    ei_params.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
    ei_params.put("onEditFinish", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnEditFinish());
    TemplateComponent eiParent = builderContext.getCurrentTemplateComponent();
    if (eiParent != null) {
      ei = builderContext.getOldChildTemplateComponent("ei");
      if (ei != null) {
        ei.setTemplateParameters(ei_params);
      } else {
        ei = new EditIssue_HtmlTemplateComponent(eiParent, "ei", ei_params);
      }
      eiParent.addChildTemplateComponent(ei.getTemplateName(), ei);
    } else {
      ei = new EditIssue_HtmlTemplateComponent(ei_params);
    }
    TemplateComponent.buildComponentTree(ei, builderContext);
  }

  /**
   * Transaction wrapper shared by every method below. If the thread already has the executor's
   * session, the body joins it. Otherwise prolog opens a session, start begins work and epilog in
   * finally closes it. When this call owns the transaction, any throwable goes to handleException
   * and then surfaces as DoNothingException. When it does not own it, runtime exceptions are
   * rethrown as they are and checked ones are wrapped, so the outer owner deals with them.
   */
  public void setVisible(final boolean visible) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      // show and hide run the same wrapper. Called from here, they take the join branch whenever
      // the thread session is the executor's session.
      if (visible) {
        show();
      } else {
        hide();
      }
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  public boolean isVisible() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      // A null flag, meaning the pane was never shown or hidden, counts as not visible.
      return visible == null ? false : visible;
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  public Entity getDraft() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      // Only an empty cache triggers a lookup. Later calls return the same entity until the finish
      // callback clears it after a successful report.
      if (EntityOperations.equals(draft, null)) {
        draft = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraft(CurrentUserResidence.getResident());
      }
      return draft;
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns true in one case only: the user holds CREATE_ISSUE and at least one project allows it.
   * Every false path queues an error message response instead of throwing.
   */
  public boolean isAccessible() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      boolean accessible = false;
      // The user lacks CREATE_ISSUE entirely, so the final else branch shows a login prompt.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident())) {
        // The permission exists but no project grants it. A user who may create projects, with the
        // license allowing it, gets a link to the CreateProject page. Anyone else gets a plain
        // message.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident()).isEmpty()) {
          if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident()) && ProjectImpl.licenseAllowToCreateProject()) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("Create <a href=\"");
                builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateProject", "")));
                builderContext.append("\">new project</a> first.");
                builderContext.appendNewLine();
              }
            }, false)));
          } else {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "There're no projects to create issue in."));
          }
        } else {
          accessible = true;
        }
      } else {
        // The login prompt is an anchor to the Login page with id "logout", plus a deferred script
        // that intercepts its click.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("Insufficient permissions for creating a new issue. Please ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a href=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", "")));
            builderContext.append("\" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("logout")));
            builderContext.append("\">log in first</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<script type=\"text/javascript\"");
            builderContext.append(LinkUtil.DEFER_STRING);
            builderContext.append(">");
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The click handler fires the methodCall_login event with the current location as
            // returnTo and returns false, so the browser does not follow the anchor's href.
            // Control then goes to login, which logs out and redirects.
            builderContext.append("$(document.getElementById(\"logout\")).click(function () {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // The event path is escaped with stringLiteral because it is embedded inside a
            // JavaScript string literal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_login")));
            builderContext.append("\", {__param__returnTo: window.location});");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("return false;");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("});");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.append("</script>");
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      return accessible;
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  private void show() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      // getDraft is called here, so showing the pane is what first fills the draft cache. The
      // executor is initialised with that draft before the template loads.
      CustomIssueExecutor.getExecutor(this).init(this.getDraft());
      // Loading the template queues its markup. The next response then un-hides the "newIssuePane"
      // widget on the client by its widget id.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newIssuePane"))));
          builderContext.append("\", [])).show();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      // Set only after every response is queued. If any step throws, the flag keeps its previous
      // value.
      visible = true;
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Re-renders the embedded editor. It depends on the "ei" child, and on that child's "atch"
   * attachment panel when outlining, both having been registered by an earlier render or tree
   * build.
   */
  public void refresh(final boolean outlineLastAttachment) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      if (outlineLastAttachment) {
        // Flags the attachment panel to outline its last attachment before the refresh is queued,
        // so the refreshed markup reflects the flag.
        AttachmentPanel_HtmlTemplateComponent.set$OutlineLast((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ei")).get("atch"), true);
      }
      Widget.addCommandResponseSafe((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ei"), HtmlTemplate.refresh((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ei")));
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Clears the flag first, then queues a script that moves focus to the search field, then unloads
   * the template. The executor is disposed last, after every response that still refers to this
   * component has been queued.
   */
  private void hide() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      visible = false;
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.setFocusToSearchField();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      CustomIssueExecutor.getExecutor(this).dispose();
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Only the creation of the callback runs inside this transaction wrapper. The returned callback
   * runs later, when the editor finishes, and does not reuse this wrapper. It captures this
   * component as t and reads the draft field at call time. submit must be non-null because it is
   * unboxed. After either branch, the callback passes the caller's "onFinish" parameter the
   * profile's "lastCreated" issue on submit, or the current draft on cancel, together with the
   * submit flag.
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> createOnEditFinish() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      final NewIssue_HtmlTemplateComponent t = this;
      return new _FunctionTypes._void_P1_E0<Boolean>() {
        public void invoke(Boolean submit) {
          // On submit, the user must hold CREATE_ISSUE in the draft's own project, and the draft's
          // summary is checked next. checkAccess fails with the given message, so a user with the
          // permission only in other projects is still refused.
          if (submit) {
            UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
              public Boolean invoke() {
                return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), AssociationSemantics.getToOne(draft, "project"), CurrentUserResidence.getResident());
              }
            }, "You have no rights to create issues.");
            ((IssueImpl)DnqUtils.getPersistentClassInstance(draft, "Issue")).checkSummary(draft);
            // If pending edits cannot be flushed, the callback returns at once. Nothing is
            // reported, the draft stays cached and onFinish is not called.
            if (!(CustomIssueExecutor.getExecutor(t).tryFlush()))  {
              return;
            }
            if (log.isTraceEnabled()) {
              log.trace("Report draft");
            }
            final Entity createdIssue;
            try {
              // Workflow problems were expected to surface during the flush. A LogicException at
              // this stage is wrapped as a runtime failure instead of being shown to the user.
              createdIssue = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).reportDraft(CurrentUserResidence.getResident());
            } catch (LogicException e) {
              throw new RuntimeException("Draft with workflow errors was reported.", e);
            }
            // Closes any open error popup, then shows an info message with a link to the new issue
            // built from its id.
            Widget.addCommandResponseSafe(t, BaseHtmlTemplate.closeErrorsPopup(t));
            Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showInfoMessage(t, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("Issue <a href=\"");
                builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(createdIssue, "Issue")).getId(createdIssue), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
                builderContext.append("\">");
                builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(createdIssue, "Issue")).getId(createdIssue)));
                builderContext.append("</a> was reported");
                builderContext.appendNewLine();
              }
            }, false, NewIssue_HtmlTemplateComponent.this), 10000));
            // Clearing the cache means the next getDraft loads a new draft rather than the one
            // just reported. The submit path does not call hide, so the pane remains as it is.
            draft = null;
          } else {
            // Cancelling only hides the pane. The draft stays cached, and onFinish receives it
            // through getDraft.
            t.hide();
          }

          ((_FunctionTypes._void_P2_E0<Entity, Boolean>)NewIssue_HtmlTemplateComponent.this.getTemplateParameters().get("onFinish")).invoke(submit ? AssociationSemantics.getToOne(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated") : t.getDraft(), submit);
        }
      };
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Although named login, it ends the current session through the security navigator with the
   * given return target. It then queues a redirect to the Login page.
   */
  private void login(final String returnTo) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        txExecutor.start();
      }
      ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).logout(returnTo);
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Login", "")));
    } catch(Throwable ex) {
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Used only for the trace entry written just before a draft is reported.
   */
  protected static Log log = LogFactory.getLog(NewIssue_HtmlTemplateComponent.class);
}
