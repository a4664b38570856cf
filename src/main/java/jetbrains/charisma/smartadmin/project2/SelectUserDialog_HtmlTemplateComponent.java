/*
 * Builds a modal "Select User" dialog with a searchable user combo box, then reports the chosen
 * user to a callback. showDlg stores the callback, help text, base user list, confirmation and
 * filter, then queues refresh, load, show and focus commands. The combo's Load event calls
 * getselectUserComboData, which returns a JavaScript snippet holding one page of matching users.
 * Submit reads the combo value and either calls save directly or sends a browser confirm that
 * calls the save event. Every public action runs inside the component's transaction executor. Each
 * one opens and closes its own transaction unless the thread's session is already the executor's
 * session.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Web template component for the dialog. State set by showDlg lives in the four fields and the
 * template parameters, and later requests read it back.
 */
public class SelectUserDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Optional base sequence that user search is limited to; showDlg rejects a call that sets both
   * this and filter.
   */
  private Iterable<Entity> users;
  /**
   * Text written into the field description area under the combo; when null, the description div
   * stays empty.
   */
  private String help;
  /**
   * When set, gives the message for a browser confirm before save; when null, submit saves
   * straight away.
   */
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirmation;
  /**
   * Predicate passed to the user service search in place of a base sequence.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filter;
  /**
   * Each constructor passes its controller, parent, name and parameters to TemplateComponent, with
   * null for any it does not take.
   */
  public SelectUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no template name given, the name "SelectUserDialog" is used.
   */
  public SelectUserDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectUserDialog", templateParameters);
  }
  public SelectUserDialog_HtmlTemplateComponent() {
    super(null, null, "SelectUserDialog");
  }
  /**
   * Wires the browser-side events to the methods below, so these event names must match those the
   * rendered markup and generated scripts refer to.
   */
  @Override
  protected void initEventHandlers() {
    // The combo asks for data with a "prefix" and a "skip" parameter. The JavaScript text built
    // for that page is sent back as an eval response.
    addEventHandler(new TemplateEventHandler(getWidget("selectUserCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getselectUserComboData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        SelectUserDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Event name used by the dialog to submit the current combo choice.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.submit();
      }
    });
    // Target of the script that submit builds when confirmation is set; the user arrives as the
    // "__param__user" parameter and is converted to an Entity.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.save(ControllerOperations.<Entity>getEventParameter("__param__user", Entity.class));
      }
    });
    // Event name that closes the dialog without choosing a user.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }
  /**
   * Every action method reads this executor to decide whether to open its own transaction.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Writes the dialog markup: close and focus anchors, a title, the labelled user combo with its
   * description, and OK and Cancel buttons. Each tag that the client script needs carries a "cn"
   * ref path and an id.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" parameter when given, else the full labelled input name of
    // "selectUserDlg"; refresh commands target this id.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserDlg"));
    setRefreshElementId(id);
    // When the hidden-render path handles the component, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path that links the element to this component on the
    // client.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId applies the same "id" override as above; the result is HTML-escaped before it goes
    // into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Title and the two button captions are fixed English text.
    builderContext.append("<div class=\"jt-panel-title\">Select User</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserComboLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserComboLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Derives the label's target from the "id" parameter or the combo's labelled input name, the
    // same way as the combo's own id, so the two match.
    builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo")));
    builderContext.append("\">User</label>");
    builderContext.appendNewLine();
    // Current combo selection, taken from the posted value of the combo's labelled input and
    // registered with the component; it is null when nothing is chosen.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"))));
    builderContext.append("\"");
    // _valueId and the inner input's valueId both hold the selected entity turned into a string,
    // so client code can read the selection from either element.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null selection gives the input the "empty" class, and its value becomes the "select user"
    // placeholder text.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A chosen user is shown by name with login and email, the same text the combo data rows use.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ?
      "select user" :
      new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity u) {
          return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
        }
      }.invoke(value)
    )));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Help text is appended as given, so any markup in it reaches the page unchanged.
    if (help != null) {
      builderContext.appendIndent();
      builderContext.append(help);
      builderContext.appendNewLine();
    }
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Right-aligned footer panel holding the OK and Cancel buttons.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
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
   * The showDlg overloads form a chain, each passing null for the next argument, so showDlg() ends
   * in the five-argument form with every option null.
   */
  public void showDlg() {
    // The executor's thread session is reused when it already equals the executor's own session.
    // Otherwise prolog opens a transaction, and this call must also start it and later end it in
    // epilog.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A null thread session, or one that differs from the executor's session, means this call owns
    // the transaction.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The nested overload repeats the same session check.
      showDlg(null);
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Shows the dialog with a callback only; base users, help, confirmation and filter are all null.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> onUserSelected) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(onUserSelected, null);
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Adds a base user sequence; help, confirmation and filter stay null.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> onUserSelected, Iterable<Entity> baseUsers) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(onUserSelected, baseUsers, null);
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Adds help text; confirmation and filter stay null.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> onUserSelected, Iterable<Entity> baseUsers, String help) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(onUserSelected, baseUsers, help, null);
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Adds a confirmation message function; filter stays null.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> onUserSelected, Iterable<Entity> baseUsers, String help, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirmationFunction) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(onUserSelected, baseUsers, help, confirmationFunction, null);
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * The full form: records the options in fields, then queues commands that redraw and show the
   * dialog.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> onUserSelected, Iterable<Entity> baseUsers, String help, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirmationFunction, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filterFunction) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Search takes either a base sequence or a filter, never both, so passing both throws before
      // any state changes.
      if (baseUsers != null && filterFunction != null) {
        throw new IllegalArgumentException("Can't use filter and base seq simultaneuosly");
      }
      // A null callback leaves any callback stored by an earlier call in place, because only
      // non-null values are written.
      if (onUserSelected != null) {
        this.getTemplateParameters().put("onUserSelected", onUserSelected);
      }
      // All four options are overwritten on every call, so a null here clears the value left by
      // the last showDlg.
      this.help = help;
      this.users = baseUsers;
      this.confirmation = confirmationFunction;
      this.filter = filterFunction;
      // Order matters: the component is refreshed with the new state and loaded, then the dialog
      // is made visible, then the combo gets focus.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("selectUserDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.<String>getParameterString("selectUserDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("selectUserCombo")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.<String>getParameterString("selectUserCombo")).getWidgetId()));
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Handles the submit event: takes the combo's current entity and, when it is non-null, saves it
   * or first asks for confirmation.
   */
  public void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Reads the combo's value from the request by its widget id, converted to an Entity.
      final Entity user = ControllerOperations.<Entity>getLabeledInputValue(this.getWidget(ParameterUtil.<String>getParameterString("selectUserCombo")).getWidgetId(), Entity.class);
      // With no user chosen, submit does nothing and the dialog stays open.
      if (!(EntityOperations.equals(user, null))) {
        // With a confirmation function, save is deferred to the browser. A confirm box shows the
        // function's message for this user, and only an OK click calls the save event.
        if (confirmation != null) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"");
              // stringLiteral escapes the text so it fits inside the double-quoted JavaScript
              // string.
              builderContext.append(BaseHtmlStringUtil.<String>stringLiteral(SelectUserDialog_HtmlTemplateComponent.this.confirmation.invoke(user)));
              builderContext.append("\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(BaseHtmlStringUtil.<String>stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_save")));
              builderContext.append("\", {__param__user: \"");
              // The user goes into the script as its typeConvertManager string form; the save
              // handler turns it back into an Entity from "__param__user".
              builderContext.append(BaseHtmlStringUtil.<String>stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(user)));
              builderContext.append("\"});");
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
          // Without confirmation, save runs in this same call.
          this.save(user);
        }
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Calls the "onUserSelected" callback stored in the template parameters by showDlg with the
   * chosen user, then queues a command that hides the dialog. The callback runs first, so if it
   * throws, the dialog stays visible.
   */
  public void save(Entity user) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((_FunctionTypes._void_P1_E0<Entity>) this.getTemplateParameters().get("onUserSelected")).invoke(user);
      // Hiding goes through the "selectUserDlg" widget, whose name comes from the parameter of
      // that name.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("selectUserDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.<String>getParameterString("selectUserDlg")).getWidgetId(), false));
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Closes the dialog without calling the callback.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // intermediateAbort is called on the current transient session before the dialog is hidden.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("selectUserDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.<String>getParameterString("selectUserDlg")).getWidgetId(), false));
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
        exec.epilog(tran);
      }
    }
  }
  /**
   * Builds the JavaScript that fills one page of the combo. A null prefix becomes "". With no
   * filter, users are searched within the base sequence; otherwise they are searched with the
   * filter. The result holds an options array plus a call to the combo's client-side update.
   */
  public String getselectUserComboData(final String prefix, Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Both branches resolve the user service from the service locator on each call.
      final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
        public Iterable<Entity> invoke(String prefix) {
          return (SelectUserDialog_HtmlTemplateComponent.this.filter == null ?
            ((UserService) ServiceLocator.getBean("userService")).search(SelectUserDialog_HtmlTemplateComponent.this.users, prefix) :
            ((UserService) ServiceLocator.getBean("userService")).search(prefix, SelectUserDialog_HtmlTemplateComponent.this.filter)
          );
        }
      }.invoke((prefix == null ?
        "" :
        prefix
      ));
      boolean remote = true;
      // Page size: each request returns at most this many user rows, plus the empty option.
      final int step = 20;
      // Total match count, later sent to the client and used for the last update argument.
      final int size = QueryOperations.getSize(records);
      // Mutable holders let the content builder closure below read from and to after they are
      // computed.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // The page end is worked out by FilterUtil from the requested skip, the total size and the
      // page size.
      to.value = FilterUtil.skip(skip, size, step);
      // The page start is derived from the end and the step, so the page covers at most one step
      // of records.
      from.value = FilterUtil.substract(to.value, step);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // The placeholder is a non-empty constant, so the array always opens with an empty
          // entry, and every user row after it gets a leading comma.
          String emptyValue = "select user";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.<String>stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            // The empty option's id is the empty string, which marks "no user".
            builderContext.append("");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          // Row text uses the same name, login and email form as the rendered input.
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
            }
          };
          // Skips the first from records and takes to minus from of the rest; for example, from 20
          // and to 40 give the 21st to 40th matches.
          for (Entity r : Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            // The first flag puts commas between entries only; it is already false here because of
            // the empty option.
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.<String>stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.<String>stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Finds the combo by widget id on the client and passes the array, total size, page
          // start, page end and a final flag.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.<String>stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "selectUserCombo"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          // The flag is true only when all matches fit in one page: a size of 7 gives true, while
          // 20 or 45 gives false.
          builderContext.append(Boolean.toString(size < step));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // The caller sends this text back as an eval response for the Load event.
      return data;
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
        exec.epilog(tran);
      }
    }
  }
}
