/*
 * Dialog component with Login and Password fields and Test and Close buttons. Clicking Test runs
 * test(), which checks the saved URL and the typed credentials, binds to the directory through
 * LdapAuthenticationModule and queues an info or error message. Clicking Close, or the
 * "methodCall_hideDlg" event, hides the dialog through setVisible. test and setVisible share one
 * transaction pattern: they join the thread's session when it belongs to the executor, and
 * otherwise open, start and close a session themselves. The static render helpers resolve names
 * through the builder's current template component rather than through this.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import jetbrains.charisma.ldap.main.LdapAuthenticationModule;
import jetbrains.charisma.ldap.main.UserInfo;
import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog that checks the saved LDAP settings with a login and password typed by the admin: it
 * binds to the directory, looks the user up and shows the full name and emails found, or the error.
 */
public class TestLdapSettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TestLdapSettingsDialog", templateParameters);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "TestLdapSettingsDialog");
  }

  /**
   * Registers three handlers: clicks on the testLdapLogin and closeTestLdap widgets, and a method
   * call on this component's event path that lets client script hide the dialog.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("testLdapLogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestLdapSettingsDialog_HtmlTemplateComponent.this.test();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("closeTestLdap").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestLdapSettingsDialog_HtmlTemplateComponent.this.hideDlg();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hideDlg")) {
      public void handle() {
        TestLdapSettingsDialog_HtmlTemplateComponent.this.hideDlg();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // test and setVisible use this executor to decide whether to join the thread's session or open
    // their own.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element to refresh comes from the "id" parameter, with the current component's labelled
    // name for "testLdapSettingsDlg" as the fallback.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testLdapSettingsDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has handled the render, and nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each open is paired with a close further down, because open raises the indent and close
    // lowers it before writing the end tag.
    open(builderContext, "div", "testLdapSettingsDlg", "jt-panel jt-dialog");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Test LDAP settings</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    input(builderContext, "Login", "testLogin", "text");
    input(builderContext, "Password", "testPassword", "password");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    open(builderContext, "button", "testLdapLogin", "jt-button");
    builderContext.appendIndent();
    builderContext.append("Test");
    builderContext.appendNewLine();
    close(builderContext, "button");
    open(builderContext, "button", "closeTestLdap", "jt-button");
    builderContext.appendIndent();
    builderContext.append("Close");
    builderContext.appendNewLine();
    close(builderContext, "button");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    close(builderContext, "div");
  }

  /**
   * Writes an opening tag with the cn ref path, the template parameter attributes and a checked
   * id, then raises the indent. Names are resolved through the builder's current template
   * component, so the output depends on which component is current when this is called.
   */
  private static void open(TBuilderContext builderContext, String tag, String name, String cssClass) {
    builderContext.appendIndent();
    builderContext.append("<" + tag);
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(name));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\" class=\"" + cssClass + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
  }

  /**
   * This is the counterpart of open: the indent drops first, so the end tag lines up with its
   * start tag.
   */
  private static void close(TBuilderContext builderContext, String tag) {
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</" + tag + ">");
    builderContext.appendNewLine();
  }

  /**
   * Writes one labelled field. Its name attribute and its id both come from the labelled input
   * name for the given name. The value is registered as an input value with an empty default and
   * the posted request parameter.
   */
  private static void input(TBuilderContext builderContext, String label, String name, String type) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-item\"><label>" + label + "</label> <input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(name));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\" class=\"jt-input\" type=\"" + type + "\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name), true, new Object[]{}), false)));
    builderContext.append("\"/></div>");
    builderContext.appendNewLine();
  }

  /**
   * Binds with the typed credentials using the saved URL and DN format, then runs the saved login
   * query for the login without its domain prefix.
   */
  public void test() {
    // useExecutor records whether this call owns the transaction. A missing thread session, or one
    // that belongs to another executor, makes prolog open a new session; the finally block then
    // passes it to epilog.
    boolean useExecutor = false;
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      String login = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("testLogin")).getWidgetId(), String.class);
      String password = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("testPassword")).getWidgetId(), String.class);
      // The URL, the DN format and the login query all come from the global LDAP settings entity.
      // A missing URL is reported before missing credentials, and the server is contacted only
      // when both checks pass.
      Entity settings = LdapServerSettingsImpl.GLOBAL.get();
      String url = (String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null);
      if (StringUtils.isEmpty(url)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "LDAP URL is not set"));
      } else if (StringUtils.isEmpty(login) || StringUtils.isEmpty(password)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Login and password should be defined"));
      } else {
        DirContext context = null;
        try {
          // The bind uses the login exactly as typed, while the lookup uses
          // removeLoginPrefix(login), so a login with a domain prefix binds in full but is
          // searched without the prefix.
          context = LdapAuthenticationModule.ldapLogin(url, (String) PrimitiveAssociationSemantics.get(settings, "formatDN", String.class, null), login, password);
          UserInfo info = LdapAuthenticationModule.getUserInfo(context, (String) PrimitiveAssociationSemantics.get(settings, "loginQuery", String.class, null), LdapAuthenticationModule.removeLoginPrefix(login));
          StringBuilder emails = new StringBuilder();
          if (info.emails() != null) {
            for (String e : info.emails()) {
              emails.append(emails.length() == 0 ? "" : ", ").append(e);
            }
          }
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Connection successful. Full name: " + StringUtils.defaultString(info.fullName(), "<none>") + ", email: " + (emails.length() == 0 ? "<none>" : emails.toString())));
        } catch (AuthenticationException e) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Authentication failed: " + e.getMessage()));
        } catch (NamingException e) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Can't connect to LDAP server: " + e.getMessage()));
        } finally {
          // The context is closed after both success and failure. An error while closing is
          // ignored, so it cannot replace the message that is already queued.
          if (context != null) {
            try {
              context.close();
            } catch (NamingException ignore) {
            }
          }
        }
      }
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the exception and
      // DoNothingException ends the event. In a joined transaction the exception propagates, and a
      // checked exception is first wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Queues a command that shows the dialog.
   */
  public void showDlg() {
    setVisible(true);
  }

  public void hideDlg() {
    setVisible(false);
  }

  /**
   * Queues a visibility command for the testLdapSettingsDlg widget, with the same join-or-open
   * transaction handling as test().
   */
  private void setVisible(boolean visible) {
    boolean useExecutor = false;
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("testLdapSettingsDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("testLdapSettingsDlg")).getWidgetId(), visible));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
