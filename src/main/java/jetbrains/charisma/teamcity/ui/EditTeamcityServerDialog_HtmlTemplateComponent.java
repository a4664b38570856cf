package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog for editing one server entity. It renders the URL, login, password and two timeout
 * fields, and handles Save and Cancel. All entity changes happen inside a session opened or reused
 * through the executor.
 */
public class EditTeamcityServerDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Called with the server after a successful save. It is set only by showDlg, so save relies on
   * showDlg having run first.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity whose fields the URL and login inputs read from and write back to. It is set only by
   * showDlg and read during rendering.
   */
  private Entity server;
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors without a template name use the fixed name "EditTeamcityServerDialog".
   */
  public EditTeamcityServerDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditTeamcityServerDialog", templateParameters);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent() {
    super(null, null, "EditTeamcityServerDialog");
  }
  protected void initEventHandlers() {
    // Each handler is found by the widget name passed to getWidget. That name must match the ref
    // path rendered for the button.
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // "calcel" must match the name used for the Cancel button's ref path and id below. Renaming
    // only one side leaves the button without a handler.
    addEventHandler(new TemplateEventHandler(getWidget("calcel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    // The method-call paths let save and cancel be triggered by event path as well as by a button
    // click. They run the same code.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }
  /**
   * save, cancel and showDlg all take their session from this executor.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext bd) {
    // The root id is computed once and registered as the refresh target before anything else is
    // written. The same id is emitted on the root div below.
    final String id = ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"));
    setRefreshElementId(id);
    // When the hidden form is rendered instead, nothing else is written.
    if (tryRenderHidden(rootMap, bd, id)) {
      return;
    }
    bd.appendIndent();
    bd.append("<div");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("editTeamcityServerDlg"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"))));
    bd.append("\"");
    bd.append(" class=\"jt-panel jt-dialog\">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<div class=\"jt-tools\">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<a");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("getFocus"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    bd.append("\"");
    bd.append(" class=\"jt-dialod-focus\" href=\"javascript:void(0)\"></a>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-panel-title\">Edit TeamCity Server</div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-bl-wrapper\">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    bd.append(">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<label");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("serverUrlLabel"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("serverUrlLabel"))));
    bd.append("\"");
    bd.append(" for=\"");
    // The label's "for" must resolve to the same id as the input's checkId call, or clicking the
    // label won't focus the field.
    bd.append(ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl")));
    bd.append("\">URL</label>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<input");
    bd.append(" name=\"");
    bd.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
    bd.append("\"");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("serverUrl"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
    bd.append("\"");
    bd.append(" class=\"jt-input\"");
    bd.append(" type=\"text\" value=\"");
    // The URL is shown from the entity's "url" field. On submit, the populator writes the posted
    // string back into that field and binds the value to the entity's "url" field. URL and login
    // therefore reach the entity without code in save.
    bd.append(HtmlStringUtil.html(bd.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(server, "url", 
      String.class, null), new ValuePopulator() {public void populate(BoundValue boundValue, ITemplateComponentProvider c) {
        BoundValue<String> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(EditTeamcityServerDialog_HtmlTemplateComponent.this.server, "url", typedValue.getParameterValue(String.class), 
          String.class);
        typedValue.addFieldBinding(EntityFieldHandler.create(EditTeamcityServerDialog_HtmlTemplateComponent.this.server.getId(), "url"));
      }}), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("serverUrl"), true, new Object[0]), false)));
    bd.append("\"/>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-descr\">Base URL of your TeamCity installation. For example, http://xxx.com</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    bd.append(">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<label");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("loginLabel"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    bd.append("\"");
    bd.append(" for=\"");
    bd.append(ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("login")));
    bd.append("\">Login</label>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<input");
    bd.append(" name=\"");
    bd.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    bd.append("\"");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("login"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    bd.append("\"");
    bd.append(" class=\"jt-input\"");
    bd.append(" type=\"text\" value=\"");
    bd.append(HtmlStringUtil.html(bd.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(server, "login", 
      String.class, null), new ValuePopulator() {public void populate(BoundValue boundValue, ITemplateComponentProvider c) {
        BoundValue<String> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(EditTeamcityServerDialog_HtmlTemplateComponent.this.server, "login", typedValue.getParameterValue(String.class), 
          String.class);
        typedValue.addFieldBinding(EntityFieldHandler.create(EditTeamcityServerDialog_HtmlTemplateComponent.this.server.getId(), "login"));
      }}), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("login"), true, new Object[0]), false)));
    bd.append("\"/>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-descr\">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("TeamCity user login (This user should have admin privileges)");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    bd.append(">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<label");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    bd.append("\"");
    bd.append(" for=\"");
    bd.append(ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("password")));
    bd.append("\">Password</label>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<input");
    bd.append(" name=\"");
    bd.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    bd.append("\"");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("password"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    bd.append("\"");
    bd.append(" class=\"jt-input\"");
    bd.append(" type=\"password\" value=\"");
    // The password is never pre-filled from the entity. The initial value is null, so only a value
    // posted back in the same request is re-shown, wrapped through wrapPasswordValue. This is why
    // save treats an empty field as "keep the stored password".
    bd.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(bd.getCurrentTemplateComponent()
      .registerInputValue(null, ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("password"), true, new Object[0]), false))));
    bd.append("\"/>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-descr\">TeamCity user password</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    bd.append(">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<label");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("socketTimeOutLabel"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOutLabel"))));
    bd.append("\"");
    bd.append(" for=\"");
    bd.append(ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("socketTimeOut")));
    bd.append("\">Socket timeout</label>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<input");
    bd.append(" name=\"");
    bd.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
    bd.append("\"");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("socketTimeOut"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
    bd.append("\"");
    bd.append(" class=\"jt-input\"");
    bd.append(" type=\"text\" value=\"");
    // Timeouts are rendered without a populator, so a submit does not write them back; save parses
    // them by hand. If the entity has no value, String.valueOf on a null Integer shows the text
    // "null". Saving that text fails parsing and produces the timeout error message.
    bd.append(HtmlStringUtil.html(bd.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(String.valueOf((Integer) PrimitiveAssociationSemantics.get(server, "socketTimeOut", 
      Integer.class, null))), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("socketTimeOut"), true, new Object[0]), false)));
    bd.append("\"/>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    bd.append(">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<label");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("readTimeOutLabel"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOutLabel"))));
    bd.append("\"");
    bd.append(" for=\"");
    bd.append(ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("readTimeOut")));
    bd.append("\">Read timeout</label>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<input");
    bd.append(" name=\"");
    bd.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
    bd.append("\"");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("readTimeOut"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
    bd.append("\"");
    bd.append(" class=\"jt-input\"");
    bd.append(" type=\"text\" value=\"");
    bd.append(HtmlStringUtil.html(bd.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(String.valueOf((Integer) PrimitiveAssociationSemantics.get(server, "readTimeOut", 
      Integer.class, null))), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent()
      .getFullLabeledInputName("readTimeOut"), true, new Object[0]), false)));
    bd.append("\"/>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<div");
    bd.append(" class=\"jt-panel\"");
    bd.append(">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<div class=\"jt-panel-content\">");
    bd.appendNewLine();
    bd.increaseIndent();
    bd.appendIndent();
    bd.append("<button");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("save"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    bd.append("\"");
    bd.append(" class=\"jt-button\"");
    bd.append(">Save</button>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<button");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("calcel"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("calcel"))));
    bd.append("\"");
    bd.append(" class=\"jt-button\"");
    bd.append(">Cancel</button>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
  }
  /**
   * Writes the posted password and timeouts into the server and runs TeamcityRest.check. It
   * commits only when the check returns null. On failure it shows the message and leaves the
   * dialog open with nothing committed.
   */
  private void save() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Reuse the executor's session if it is already open on this thread, otherwise open a new one
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        // start runs only for a session this call opened. A reused session is already running.
        txExecutor.start();
      }
      // An empty password field keeps the stored password
      if (StringUtils.isNotEmpty(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class))) {
        PrimitiveAssociationSemantics.set(server, "password", ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class), 
          String.class);
      }
      // Each parseInt runs inside its own set call, so the socket timeout is written before the
      // read timeout is parsed. For example, "30" becomes 30, and "-5" is accepted as -5. " 30",
      // "" and "3000000000" (beyond int range) all throw NumberFormatException and land in the
      // catch below. When only the read timeout is bad, the socket timeout and any bound fields
      // stay changed but uncommitted. A later cancel or showDlg drops them through
      // intermediateAbort.
      try {
        String socketTimeOut = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("socketTimeOut")).getWidgetId(), String.class);
        String readTimeOut = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("readTimeOut")).getWidgetId(), String.class);
        PrimitiveAssociationSemantics.set(server, "socketTimeOut", Integer.valueOf(Integer.parseInt(socketTimeOut)), Integer.class);
        PrimitiveAssociationSemantics.set(server, "readTimeOut", Integer.valueOf(Integer.parseInt(readTimeOut)), Integer.class);
        // The check sees the unsaved values, so the server is tested with exactly what would be
        // stored. Any non-null result is treated as the error text to show.
        String error = TeamcityRest.check(server);
        if (error != null) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, error));
        } else {
          // Commit comes before the dialog is hidden and before the callback. onSave therefore
          // receives a server whose changes are already committed.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), false));
          Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Settings updated."));
          onSave.invoke(server);
        }
      } catch (NumberFormatException ex) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Socket and read timeouts should be valid numbers!"));
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
  /**
   * Discards all uncommitted changes in the session, including URL and login values written by the
   * bound inputs and values left by a failed save. It then hides the dialog and unloads the
   * template.
   */
  private void cancel() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Reuse the executor's session if it is already open on this thread, otherwise open a new one
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Without this abort, edits from the bound inputs would stay in the session and could be
      // committed by a later commit.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
  /**
   * Opens the dialog for serverEntity, or for a newly constructed server when none is given, so
   * the same dialog both adds and edits. onSaveCallback runs after a successful save.
   */
  public void showDlg(Entity serverEntity, final _FunctionTypes._void_P1_E0<? super Entity> onSaveCallback) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Reuse the executor's session if it is already open on this thread, otherwise open a new one
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Leftover uncommitted edits from an earlier use of the dialog are dropped before the new
      // entity is bound.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // The null check goes through EntityOperations.equals instead of ==.
      if (EntityOperations.equals(serverEntity, null)) {
        serverEntity = TeamcityServerImpl.constructor();
      }
      // Both fields are set before the load response is queued. Rendering reads server, and save
      // reads both.
      this.server = serverEntity;
      this.onSave = onSaveCallback;
      // Order matters: load the template, make the dialog visible, then move focus to the URL
      // field.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("serverUrl")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("serverUrl")).getWidgetId()));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
}
