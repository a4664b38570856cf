/*
 * The registration form reads its starting login from the "user" action parameter in
 * initTemplateParameters and puts it into the login field when rendering. A click on Register runs
 * register, which reads each field trimmed and checks them in order, stopping at the first problem
 * with an error message. If all checks pass, it creates and commits the user entity, logs that
 * user in and redirects. Each field is written by the input helper, so its posted name matches
 * what value later reads back.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page where a visitor registers an account: login, password (twice), full name and e-mail. A new
 * user is subject to the licence's user limit; on success the visitor is logged in and taken to the
 * dashboard. "user" is the login to start with.
 */
public class RegisterUserForm_RootHtmlTemplateComponent extends TemplateComponent {
  public RegisterUserForm_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RegisterUserForm_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RegisterUserForm_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RegisterUserForm_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public RegisterUserForm_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RegisterUserForm", templateParameters);
  }

  public RegisterUserForm_RootHtmlTemplateComponent() {
    super(null, null, "RegisterUserForm");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("register").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        register();
      }
    }));
  }

  private String value(String name) {
    // Trims the posted text, and a blank or missing field gives null, so "   " counts as empty.
    return StringUtils.trimToNull(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString(name)).getWidgetId(), String.class));
  }

  private void register() {
    String login = value("login");
    String password = value("password");
    // The login check runs before the password checks, so a form with both fields empty reports
    // only the login.
    if (login == null || !(UserImpl.isValidLogin(login))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, "Login is required and can't contain spaces."));
      return;
    }
    if (password == null) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, "Password is required!"));
      return;
    }
    // Both entries are trimmed before comparison, so "abc " and "abc" count as equal.
    if (!(password.equals(value("confirmPassword")))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, "Passwords don't match."));
      return;
    }
    // Any result from the lookup rejects the login.
    if (UserService.findUserByLoginOrEMail(login).iterator().hasNext()) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, "Login is already in use."));
      return;
    }
    Entity user = UserImpl.constructor();
    PrimitiveAssociationSemantics.set(user, "login", login, String.class);
    // A blank full name falls back to the login.
    PrimitiveAssociationSemantics.set(user, "fullName", (value("fullName") == null ? login : value("fullName")), String.class);
    PrimitiveAssociationSemantics.set(user, "email", value("email"), String.class);
    // The password goes through setHashed, not the plain set used for the other fields.
    PrimitiveAssociationSemantics.setHashed(user, "password", password);
    boolean flushed = false;
    try {
      // If the commit throws, flushed stays false and the finally removes the new user entity. The
      // exception still propagates, so neither login nor redirect happens.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      flushed = true;
    } finally {
      if (!(flushed)) {
        EntityOperations.remove(user);
      }
    }
    ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Dashboard", "")));
  }

  private void input(TBuilderContext builderContext, String name, String label, String type, String initial) {
    String fullName = getFullLabeledInputName(name);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><label for=\"");
    builderContext.append(HtmlStringUtil.html(fullName));
    builderContext.append("\">");
    builderContext.append(label);
    builderContext.append("</label><input type=\"" + type + "\" class=\"jt-input\" cn=\"");
    builderContext.append(getRefPath(name));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", fullName)));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(fullName)));
    builderContext.append("\" value=\"");
    // The initial value is registered under the field's posted name, and the returned value is
    // what the field shows. Only login has an initial value, taken from "user".
    builderContext.append(HtmlStringUtil.html(registerInputValue(new InputValue<String>(initial), ParameterUtil.getParameterStringWithPost(fullName, true), false)));
    builderContext.append("\"/></div>");
    builderContext.appendNewLine();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    templateParameters.put("title", "Register | " + LayoutUtil.getApplicationName());
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      rootMap.put("user", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("user"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel register-form\"><div class=\"jt-panel-title\">Register</div>");
    builderContext.appendNewLine();
    input(builderContext, "login", "Login", "text", (String) templateParameters.get("user"));
    input(builderContext, "password", "Password", "password", null);
    input(builderContext, "confirmPassword", "Confirm password", "password", null);
    input(builderContext, "fullName", "Full name", "text", null);
    input(builderContext, "email", "Email", "text", null);
    builderContext.appendIndent();
    // The button's widget name "register" is the one initEventHandlers binds clicks to.
    builderContext.append("<button cn=\"");
    builderContext.append(getRefPath("register"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("register"))));
    builderContext.append("\" class=\"jt-button\">Register</button> <a href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", "")));
    builderContext.append("\">Log in</a></div>");
    builderContext.appendNewLine();
  }
}
