/*
 * Renders a change-password dialog on the server into a text builder and handles the client events
 * that restore, save or leave it. onEnter reads the edited user's profile flag
 * shouldChangePassword into isForcedChange; the renderer uses it to hide the close and cancel
 * controls, and the save and escape handlers use it to decide whether the user may leave. The
 * template parameter "user" is the account being edited, and comparing it with the current
 * resident decides whether the old-password field, its check and the restore link apply. showDlg
 * refreshes, shows and focuses the dialog, and each public action method runs in a per-request
 * transaction unless the thread already holds the executor's session.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.user.password.PasswordRestoreTokenImpl;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Apart from the base class, the component's state is the isForcedChange field plus the template
 * parameters "user" and, in forced mode, the "onSuccessfulSave" callback.
 */
public class ChangePasswordDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set once in onEnter and read by rendering and by the save and escape handlers.
   * updateNewPassword clears the stored profile flag but does not reset this field, so it keeps
   * the value read on entry.
   */
  private boolean isForcedChange;

  /**
   * The constructor variants differ only in which of the action controller, parent component,
   * template name and parameters they pass to the base class; any that are left out are passed as
   * null.
   */
  public ChangePasswordDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangePasswordDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChangePasswordDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangePasswordDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses "ChangePasswordDialog" as the template name, so only the parameters have to be supplied.
   */
  public ChangePasswordDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangePasswordDialog", templateParameters);
  }

  /**
   * Same default template name as above, with no template parameters.
   */
  public ChangePasswordDialog_HtmlTemplateComponent() {
    super(null, null, "ChangePasswordDialog");
  }

  /**
   * Registers three handlers: a click on the restore-password link, and two method-call event
   * paths that are routed to updateNewPassword and tryEscapeWithoutChanges.
   */
  protected void initEventHandlers() {
    // The handler receives two functions: the click action, and a second function returning
    // whether the edited user is the current resident. That second function limits restore
    // requests to the user's own account.
    addEventHandler(new TemplateEventHandler(getWidget("restorePassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // StringUtils.isNotEmpty treats null and "" alike, so a user with no stored email goes to
        // the error branch and no token is created.
        if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "email", String.class, null))) {
          // Creates a password restore token bound to the edited user; in this branch that user is
          // the current resident.
          final Entity restoreToken = PasswordRestoreTokenImpl.constructor((Entity) getTemplateParameters().get("user"));
          // Commits the new token inside the running transaction before the instructions are sent,
          // so the token is already stored when the message goes out.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          ((PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(restoreToken, "PasswordRestoreToken")).sendPasswordRestoreInstructions(restoreToken);
          // Confirms to the client that the instructions were sent. The dialog stays open.
          Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ChangePasswordDialog_HtmlTemplateComponent.this, "Password restore instructions sent to your email."));
        } else {
          Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ChangePasswordDialog_HtmlTemplateComponent.this, "Your email is empty!"));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // Returns true only when the edited user is the signed-in user.
      public Boolean invoke() {
        return EntityOperations.equals((Entity) getTemplateParameters().get("user"), CurrentUserResidence.getResident());
      }
    }));
    // The event path names are matched by the framework, and each handler simply forwards to the
    // public method of the same name.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateNewPassword")) {

      public void handle() {
        updateNewPassword();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_tryEscapeWithoutChanges")) {

      public void handle() {
        tryEscapeWithoutChanges();
      }
    });
  }

  /**
   * All three action methods read this executor through the inherited field to open or join a
   * transaction for the current request.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Follows the user's one-to-one "profile" link and reads its shouldChangePassword flag. The
   * Boolean is unboxed into the primitive field.
   */
  protected void onEnter() {
    this.isForcedChange = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "shouldChangePassword", Boolean.class, null);
  }

  /**
   * Writes the dialog markup element by element. A "jt-tools" bar holds the focus anchor and the
   * optional close link; next come the title, a centre block with the password fields, and a south
   * block with the buttons. Field values are taken from posted parameters, so a re-render after a
   * failed save keeps what the user typed.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the request parameter "id" when one is given, otherwise the component's
    // full labeled name for "changePasswordDlg"; the same id is registered below as the element to
    // replace on refresh.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changePasswordDlg"));
    setRefreshElementId(id);
    // When the hidden-rendering helper has already written output for this component, nothing else
    // is appended.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's reference path for the named widget, which links
    // the markup element back to the widget; every interactive element below repeats this pattern.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changePasswordDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId resolves the final id, and the result is HTML-escaped before it is written into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changePasswordDlg"))));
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
    // An empty anchor that serves as the dialog's focus target inside the tools bar.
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
    // In forced mode the close link is left out, so the only way to leave the dialog is to save a
    // new password.
    if (!(isForcedChange)) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeChangePasswordDlg"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeChangePasswordDlg"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialog-close\"");
      builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Static dialog title; it does not depend on which user is being edited.
    builderContext.append("<div class=\"jt-panel-title\">Change password</div>");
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
    // The old-password block is rendered only when users edit their own account. An administrator
    // editing someone else sees only the two new-password fields, which matches the checks in
    // updateNewPassword.
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("oldPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // Uses the current resident's display name and login; inside this branch that is the same
      // entity as the edited user.
      builderContext.append(HtmlStringUtil.html("Current password for " + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleNameWithLogin(CurrentUserResidence.getResident())));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute points at the old-password input's id, so a click on the label focuses
      // that input.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Old Password");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name is derived from the component's full labeled name, which is how
      // updateNewPassword finds the posted value again.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("oldPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // The previously posted value is registered as this input's value, wrapped with the
      // password-value helper and then HTML-escaped before it is written into the attribute.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword"), true), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The restore link also needs SMTP enabled in the notification settings. The first condition
      // repeats the check of the enclosing block and is always true here.
      if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()) &&
        (Boolean) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "enableSmtp", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("Forgot password?");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restorePassword"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restorePassword"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Send password restore e-mail</a>");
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
    }
    // The new-password pair is always rendered, whichever user is being edited.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword1Label"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1Label"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // This title uses the edited user's name, not the resident's, because this field also appears
    // when someone else's password is being changed.
    builderContext.append(HtmlStringUtil.html("New password for " + ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleNameWithLogin((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1")));
    builderContext.append("\">New Password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword1"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The confirmation field is built the same way as the new-password field; updateNewPassword
    // compares the two values.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword2Label"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2Label"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("New password confirmation for " + ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleNameWithLogin((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2")));
    builderContext.append("\">Confirm New Password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // These four closings end the panel content, the panel, the centre block and the wrapper, in
    // that order, so the south block that follows is a sibling of the wrapper inside the dialog.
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
    // The Save button is always rendered; its class marks it as the submitting button.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    // Cancel is hidden in forced mode for the same reason as the close link.
    if (!(isForcedChange)) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passCancel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passCancel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Cancel</button>");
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
    // This final decrease and closing div end the outer dialog element opened at the top of the
    // method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Queues three client commands: refresh this component, make the dialog visible, and focus the
   * first editable field.
   */
  public void showDlg() {
    // The same transaction pattern is used by all three action methods. If the thread's current
    // session is the executor's own session, the call joins it; otherwise prolog opens one and
    // useExec marks that this call owns it and must close it.
    final ITransactionExecutor exec = executor;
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
        // start is called only on a transaction this call opened.
        exec.start();
      }
      // The refresh is queued before the visibility command, so the dialog is re-rendered with the
      // current state of the edited user before it is shown.
      Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ChangePasswordDialog_HtmlTemplateComponent.this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("changePasswordDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg")).getWidgetId(), true));
      // Focus goes to the old-password field only for the user's own account, because that is the
      // only case in which the field is rendered; otherwise it goes to the first new-password
      // field.
      if (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("user"))) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is turned into a JavaScript string literal before it is placed between
            // the quotes of the generated script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "oldPassword"))));
            builderContext.append("\", []).focus();");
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
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newPassword1"))));
            builderContext.append("\", []).focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, this)));
      }

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog closes the transaction only when prolog opened it here.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Checks the input in a fixed order and stops at the first failure, which highlights one field:
   * empty new password, mismatched confirmation, missing old password (own account), wrong old
   * password (own account), and missing UPDATE_USER permission (other account). For example, own
   * account with new "abc", confirm "abc" and old "" gives "Required" on the old field. Only when
   * every check passes is the password stored and committed.
   */
  public void updateNewPassword() {
    final ITransactionExecutor exec = executor;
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
      // Both values are read from the labeled inputs posted with this request. The old-password
      // value is simply unused when someone else's account is being edited.
      final String newPassword = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("newPassword1")).getWidgetId(), String.class);
      final String oldPassword = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("oldPassword")).getWidgetId(), String.class);
      // StringUtils.isEmpty treats both null and "" as empty, so a missing field is reported as
      // "Can't be empty".
      if (StringUtils.isEmpty(newPassword)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newPassword1"))));
            builderContext.append("\", []).highlight(\"Can't be empty\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, this)));
      } else {
        // A confirmation of "abd" against a new password of "abc" makes the helper return true,
        // and the confirmation field is highlighted.
        if (notEqualNewPasswords(newPassword, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("newPassword2")).getWidgetId(), String.class))) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newPassword2"))));
              builderContext.append("\", []).highlight(\"Doesn't match New password\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();

            }
          }, false, this)));
        } else {
          // An empty old password is rejected only for the user's own account; administrators
          // changing someone else's password are not asked for it.
          if (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("user")) && StringUtils.isEmpty(oldPassword)) {
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "oldPassword"))));
                builderContext.append("\", []).highlight(\"Required\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();

              }
            }, false, this)));
          } else {
            // The SHA-256 digest of the typed old password is compared with the resident's stored
            // "password" value. A stored null against any non-null digest counts as unequal, so
            // that case also gives "Wrong old password".
            if (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("user")) && notEqualOldPassword(MessageDigestUtil.sha256(oldPassword), (String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "password", String.class, null))) {
              addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("cr.findGlobal(\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "oldPassword"))));
                  builderContext.append("\", []).highlight(\"Wrong old password\");");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();

                }
              }, false, this)));
            } else {
              // Editing another account requires the current resident to hold UPDATE_USER; one's
              // own password needs only the old-password check above.
              if (!EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("user")) && !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_USER.get(), CurrentUserResidence.getResident())) {
                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.appendIndent();
                    builderContext.append("cr.findGlobal(\"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newPassword1"))));
                    builderContext.append("\", []).highlight(\"You have no permission to change others passwords\");");
                    builderContext.appendNewLine();
                    builderContext.appendNewLine();

                  }
                }, false, this)));
              } else {
                // Stores the new password on the edited user through the hashed setter, not the
                // plain one.
                PrimitiveAssociationSemantics.setHashed((Entity) getTemplateParameters().get("user"), "password", newPassword);
                // Clears the profile flag only in forced mode; a voluntary change leaves the
                // profile untouched.
                if (isForcedChange) {
                  PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "shouldChangePassword", false, Boolean.class);
                }
                // Commits the change inside the transaction before the dialog is hidden and the
                // success message is queued, so the password and flag are stored before the client
                // is told.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
                Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("changePasswordDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg")).getWidgetId(), false));
                Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(ChangePasswordDialog_HtmlTemplateComponent.this, "Password updated"));
                // In forced mode the caller's "onSuccessfulSave" callback runs after the commit.
                // The cast means the parameter has to hold a no-argument void function whenever
                // the dialog is forced.
                if (isForcedChange) {
                  ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onSuccessfulSave")).invoke();
                }
              }
            }
          }
        }
      }

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Handles leaving the dialog without saving. In forced mode it shows an error and the dialog
   * stays visible; otherwise it only hides the dialog and nothing is written.
   */
  public void tryEscapeWithoutChanges() {
    final ITransactionExecutor exec = executor;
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
      if (isForcedChange) {
        Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ChangePasswordDialog_HtmlTemplateComponent.this, "You have no permission to use this account before you change password"));
      } else {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("changePasswordDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg")).getWidgetId(), false));
      }

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * A null-aware inequality. Two nulls give false, null against non-null gives true, and otherwise
   * equals decides. For example, ("abc", null) gives true and ("abc", "abc") gives false.
   */
  private static boolean notEqualNewPasswords(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }

  /**
   * Same logic as notEqualNewPasswords, applied here to the digest of the typed old password and
   * the stored value.
   */
  private static boolean notEqualOldPassword(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }
}
