/*
 * Builds the administration dialog that creates a user account: it renders the HTML form, opens it
 * on request, checks what was typed, and stores a new user entity. showDlg is called first; it
 * keeps the caller's callback in onUserCreated, re-renders and loads the component, shows the
 * dialog and focuses the login field. The OK and Cancel actions reach submit and cancel through
 * the event paths registered in initEventHandlers. submit checks the current user's CREATE_USER
 * permission and UserImpl.canBeCreatedManually(), validates login and password, sends script
 * responses that highlight fields, and persists the entity with an intermediate commit before
 * calling back. Every action method wraps its body in the same transaction handling, using the
 * executor set up in createExecutor.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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
 * Template component for the "CreateUserDialog" template. Rendering and event handling go through
 * the TemplateComponent base class, and the executor field set in createExecutor is shared by all
 * three action methods.
 */
public class CreateUserDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback that receives the newly stored user entity. Only showDlg assigns it, and only with a
   * non-null handler. submit invokes it without a null check, so showDlg must have been given a
   * handler before the form is submitted.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onUserCreated;
  /**
   * The six constructors differ only in which of action controller, parent component, template
   * name and parameters they supply. Missing ones are passed to the superclass as null, and the
   * two shortest constructors fix the template name to "CreateUserDialog".
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CreateUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CreateUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateUserDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateUserDialog", templateParameters);
  }

  public CreateUserDialog_HtmlTemplateComponent() {
    super(null, null, "CreateUserDialog");
  }

  /**
   * Binds the event paths "methodCall_submit" and "methodCall_cancel" to submit() and cancel().
   * The calls go through CreateUserDialog_HtmlTemplateComponent.this because inside the anonymous
   * handlers a bare this would be the TemplateEventHandler.
   */
  @Override 
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle(){
        CreateUserDialog_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle(){
        CreateUserDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * An InheritTransactionExecutor is installed as this.executor. Each action method reads it, and
   * each compares its session with the thread's session to decide whether to open a transaction of
   * its own or join the current one.
   */
  @Override 
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the dialog markup into builderContext in one pass, in this order: a tools bar with a
   * focus anchor and a close link, the title, a "Credentials" fieldset (login, password, confirm
   * password, force-change checkbox), an "Other" fieldset (full name, e-mail, jabber), and a south
   * panel holding the OK and Cancel buttons. The increaseIndent and decreaseIndent calls must stay
   * paired with the opening and closing tags, or the indentation of all later lines shifts.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil using the "id" key and the component's full labeled
    // name for "createUserDialog". It is used for the refresh target and the hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserDialog"));
    // Records the id as this component's refresh element, so a later HtmlTemplate.refresh(this)
    // (as in showDlg) has the element it needs to replace.
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled output for this id, nothing of the form is
    // written and the method returns at once.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserDialog"));
    builderContext.append("\"");
    // Every element that carries a cn ref path also gets the template parameter attributes right
    // after cn, so the client side can map the element back to this component.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the generated id before it is written, and HtmlStringUtil.html escapes it
    // for the attribute. The same pattern repeats for each named element below.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel createUserDlg jt-dialog\"");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeCreateUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeCreateUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Create User</div>");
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
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Credentials</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
    builderContext.append("\">Login:</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the posted parameter name of the login field. submit later reads this
    // field through getLabeledInputValue on the "login" widget.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    // maxlength is set from UserImpl.MAX_FIELD_LENGTH here and on the full name field. The
    // password, e-mail and jabber inputs have no maxlength in this markup.
    builderContext.append(HtmlStringUtil.html(UserImpl.MAX_FIELD_LENGTH));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue receives the posted value for "login", so after a failed submit and a
    // re-render the field shows what the user typed. The value is HTML-escaped before it goes into
    // the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    builderContext.append("\">Password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmPasswordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPasswordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")));
    builderContext.append("\">Confirm password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmPassword"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The checkbox follows the same name, cn and id scheme as the text inputs. Its label comes
    // after the input, inside a row with class jt-fs-pair-right.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forcePasswordChange"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checked attribute is written only when InputUtil.toBoolean of the registered posted
    // value is true. An unchecked box produces no attribute at all, because an HTML checkbox's
    // state depends on the attribute being present.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forcePasswordChangeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChangeLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange")));
    builderContext.append("\">Force password change on first login</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Other</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName")));
    builderContext.append("\">Full name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    // Full name gets the same maxlength limit as login.
    builderContext.append(HtmlStringUtil.html(UserImpl.MAX_FIELD_LENGTH));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("emailLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("emailLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email")));
    builderContext.append("\">E-mail</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("email"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // E-mail and jabber are plain text inputs that keep their posted value on re-render. The form
    // applies no format check to them, and submit stores them exactly as read.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber")));
    builderContext.append("\">Jabber</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabber"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    // These five closing divs end, in order, the "Other" fieldset wrapper, the panel content, the
    // "main" panel, the jt-bl-center block and the jt-bl-wrapper block. The outer dialog div stays
    // open until the end of the method.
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
    // The button row sits outside the main panel in the jt-bl-south block, aligned right.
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
    // The OK and Cancel buttons get only cn and id here. Their link to submit and cancel goes
    // through the event paths registered in initEventHandlers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserCancel"))));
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
    // This last decreaseIndent and closing div end the outer dialog element opened first, which
    // brings the indent back to where rendering started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Opens the dialog. It stores a non-null handler as the creation callback; with a null argument
   * the handler stored by an earlier call is kept. It then queues four client commands in this
   * order: refresh and load the component, make the "createUserDialog" widget visible, and focus
   * the "login" widget. Refreshing first means the dialog is rebuilt before it becomes visible and
   * gets focus.
   */
  public void showDlg(final _FunctionTypes._void_P1_E0<? super Entity> handler) {
    // Transaction handling, repeated in submit and cancel: if the thread already has a session and
    // it is the executor's session, the body runs in it and useExec stays false. Otherwise prolog
    // opens a session, which the finally block hands back to epilog.
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
        tran = exec.prolog();
    }
    // start is called only when this method opened the session with prolog. A joined session is
    // already running and is left alone.
    try {
      if (useExec) {
        exec.start();
      }
      if (handler != null) {
        onUserCreated = handler;
      }
      // addCommandResponseSafe queues each command on the given widget. Nothing is sent until the
      // whole request has been processed.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // The "createUserDialog" widget is looked up twice, once as the response target and once for
      // its id in the setVisible command.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("login")).getWidgetId()));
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
   * Handles the OK action. If the current user lacks CREATE_USER or manual creation is not
   * allowed, it only shows an error. Otherwise it runs the checks in a fixed order and returns at
   * the first failure: blank login, then password mismatch, then empty password. When every check
   * passes, it builds the user, commits, invokes the callback and hides the dialog. Each failing
   * check sends a script that highlights the failing field and clears highlights it no longer
   * needs.
   */
  public void submit() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
        tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Both conditions must hold. If either fails, the same license-restriction message is shown,
      // so a missing permission and a disabled manual creation cannot be told apart in the UI.
      if ((((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USER.get(), CurrentUserResidence.getResident())) && (UserImpl.canBeCreatedManually())) {
        // Password and login are read from the posted labeled inputs through the widget ids of
        // "password" and "login". They are read as Strings and may be empty.
        String password = ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
        String login = ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class);
        // check login & pass
        if (StringUtils.isEmpty(StringUtils.trim(login))) {
          // The eval response runs script on the client. cr.findGlobal finds each widget by its
          // id, which is escaped as a JavaScript string literal. The login field is highlighted
          // with a message, and both password fields are cleared, since their state is unknown
          // when login fails first.
          this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
                builderContext.append("\", []).highlight(\"Login is required!\");");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
                builderContext.append("\", []).unHighlight();");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "confirmPassword"))));
                builderContext.append("\", []).unHighlight();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, this)));
          return;
        }
        // From here on the login is valid, so any earlier login highlight is removed before the
        // password checks.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.unHighlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId()));
        if (notEqual(password, ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), String.class))) {
          // On a mismatch the password field is cleared and the confirm field carries the message.
          // The empty-password check has not run yet at this point.
          this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
                builderContext.append("\", []).unHighlight();");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "confirmPassword"))));
                builderContext.append("\", []).highlight(\"Password doesn't match!\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, this)));
          return;
        }
        // Reached only when both fields match, so any mismatch highlight left on the confirm field
        // from an earlier attempt is cleared.
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "confirmPassword"))));
              builderContext.append("\", []).unHighlight();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        // An empty password can only arrive here when the confirm field matched it, for example
        // both "". StringUtils.isEmpty also treats null as empty.
        if ((StringUtils.isEmpty(password))) {
          this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
                builderContext.append("\", []).highlight(\"Password is required!\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, this)));
          return;
        }
        // No response commands are added between here and the callback, so a failure while
        // building or committing the user goes straight to the catch block.
        Entity u = UserImpl.constructor();
        // The login and the optional text fields are stored exactly as read: no trimming and no
        // format check, and e-mail and jabber may be empty.
        PrimitiveAssociationSemantics.set(u, "login", login, String.class);
        PrimitiveAssociationSemantics.set(u, "fullName", ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("fullName")).getWidgetId(), String.class), String.class);
        PrimitiveAssociationSemantics.set(u, "email", ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("email")).getWidgetId(), String.class), String.class);
        PrimitiveAssociationSemantics.set(u, "jabberAccountName", ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("jabber")).getWidgetId(), String.class), String.class);
        // setHashed stores the password through the hashing variant of the setter rather than
        // through set.
        PrimitiveAssociationSemantics.setHashed(u, "password", password);
        // The force-change flag is read as a Boolean and written to the user's profile as
        // "shouldChangePassword", not to the user entity itself. The profile comes from
        // getUserProfile on the UserImpl view of u.
        PrimitiveAssociationSemantics.set(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getUserProfile(u), "shouldChangePassword", ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("forcePasswordChange")).getWidgetId(), Boolean.class), Boolean.class);
        // flushed becomes true only after intermediateCommit returns. If the commit throws, the
        // finally block removes the half-built entity u and the exception continues to the outer
        // catch.
        boolean flushed = false;
        try {{
          // The intermediate commit stores the user inside the current session, so the callback
          // receives an entity that has already been saved.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          flushed = true;
        }} finally {
          if (!(flushed)) {
            EntityOperations.remove(u);
          }
        }
        // The callback runs only after a successful commit. If it throws, the user stays stored,
        // and the dialog-hiding command below is never queued.
        this.onUserCreated.invoke(u);
        // Hiding the dialog comes last, so it stays open whenever any earlier step returns or
        // fails.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), false));
      } else {
        // showErrorMessage is queued on this component, and no field highlights change in this
        // branch.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Can't create user due to license restrictions!"));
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
   * Handles the Cancel action by hiding the dialog. It uses the same session join-or-open handling
   * as showDlg and submit.
   */
  public void cancel() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
        tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The form is only hidden: no entity is created and onUserCreated is not called. The entered
      // values are left in the widgets.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), false));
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
   * Null-aware inequality: when o1 is not null it uses equals; when o1 is null it is unequal only
   * if o2 is not null. Examples: (null, null) gives false, (null, "a") gives true, ("a", null)
   * gives true because "a".equals(null) is false.
   */
  private static boolean notEqual(Object o1, Object o2) {
    return (o1 != null ? !o1.equals(o2) : o1 != o2);
  }
}
