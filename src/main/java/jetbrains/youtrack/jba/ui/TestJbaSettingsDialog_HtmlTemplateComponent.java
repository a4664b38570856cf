/*
 * Renders a dialog with login and password fields and Test and Close buttons, and wires their
 * clicks to methods that answer through command responses. The widget names written by
 * renderTemplate are the names the event handlers and action methods look up, so they must change
 * together. test reads the typed credentials and the parent's settings entity, probes the
 * configured URL and reports the outcome as a message; showDlg and hideDlg toggle visibility. Both
 * action paths reuse the thread's transaction when it is the executor's own session, and otherwise
 * open and close one themselves.
 */
package jetbrains.youtrack.jba.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
 * Dialog that checks the vendor account service settings of the parent panel ("settings"): it asks
 * the service URL with the typed login and password and shows whether they were accepted.
 */
public class TestJbaSettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a controller or parent, the template name is fixed to TestJbaSettingsDialog; the other
   * constructors take the name from the caller.
   */
  public TestJbaSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TestJbaSettingsDialog", templateParameters);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "TestJbaSettingsDialog");
  }

  protected void initEventHandlers() {
    // A click on the Test button runs test; the widget name must match the one passed to open in
    // renderTemplate.
    addEventHandler(new TemplateEventHandler(getWidget("testJbaLogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestJbaSettingsDialog_HtmlTemplateComponent.this.test();
      }
    }));
    // The Close button and the methodCall_hideDlg event path both end in hideDlg, so the dialog
    // can be hidden by a click or by an event sent to that path.
    addEventHandler(new TemplateEventHandler(getWidget("closeTestJba").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestJbaSettingsDialog_HtmlTemplateComponent.this.hideDlg();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hideDlg")) {
      public void handle() {
        TestJbaSettingsDialog_HtmlTemplateComponent.this.hideDlg();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // test and setVisible compare this executor's session with the thread's session to decide
    // whether to open a transaction of their own.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the id parameter, falling back to the full labeled input name of
    // testJbaSettingsDlg; it is also set as the refresh target, so a re-render replaces this
    // element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJbaSettingsDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the hidden case, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // open and close each move the indent by one level and must stay paired; the content and
    // button bars adjust the indent by hand around their children.
    open(builderContext, "div", "testJbaSettingsDlg", "jt-panel jt-dialog");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Test JBA settings</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // These input names are the ones test reads back as the login and the password.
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
    open(builderContext, "button", "testJbaLogin", "jt-button");
    builderContext.appendIndent();
    builderContext.append("Test");
    builderContext.appendNewLine();
    close(builderContext, "button");
    open(builderContext, "button", "closeTestJba", "jt-button");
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
   * Writes an opening tag whose cn attribute is the component's ref path for name and whose id,
   * passed through checkId and HTML-escaped, is the full labeled input name, then indents the
   * children one level deeper.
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
   * Undoes open's indent before writing the closing tag, so the closing tag lines up with its
   * opening one.
   */
  private static void close(TBuilderContext builderContext, String tag) {
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</" + tag + ">");
    builderContext.appendNewLine();
  }

  /**
   * Writes one labeled input whose name attribute and value are both looked up by the full labeled
   * input name; the value goes through registerInputValue with an empty default and is
   * HTML-escaped, while label and type are inserted as given.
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
   * Sends a GET with basic authentication to the service URL: 2xx means accepted, 401 or 403
   * refused, anything else is shown as an error.
   */
  public void test() {
    // useExecutor records whether this call opened its own transaction; only then is that
    // transaction started, used for error handling and closed.
    boolean useExecutor = false;
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // A transaction of its own is opened when the thread has no session or has one that differs
    // from the executor's; a call made inside a transaction with the same session reuses it.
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
      // With no parent component or no settings parameter, settings and then url stay null, which
      // leads to the missing-URL message.
      Entity settings = (getParentTemplateComponent() == null ? null : (Entity) getParentTemplateComponent().getTemplateParameters().get("settings"));
      String url = (settings == null ? null : (String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null));
      // The URL is checked before the credentials, so an empty URL is reported even when login and
      // password are blank as well.
      if (StringUtils.isEmpty(url)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "JBA URL is not set"));
      } else if (StringUtils.isEmpty(login) || StringUtils.isEmpty(password)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Login and password should be defined"));
      } else {
        try {
          // openConnection sends nothing yet; a URL whose connection is not an HttpURLConnection
          // fails this cast with a runtime exception that reaches the outer catch instead of the
          // IOException branch.
          HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
          c.setConnectTimeout(10000);
          c.setReadTimeout(10000);
          // The credentials are login and password joined by a colon, UTF-8 encoded and Base64
          // encoded: login a with password b gives a:b and the header value Basic YTpi.
          c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
          // getResponseCode sends the request with the default GET method and returns -1 when the
          // answer is not valid HTTP, which falls through to the generic HTTP message below.
          int code = c.getResponseCode();
          c.disconnect();
          // Any 2xx counts as accepted, 401 and 403 as refused credentials, and every other code,
          // such as 404 or 500, is shown with its number.
          if (code >= 200 && code < 300) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Connection successful"));
          } else if (code == 401 || code == 403) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Authentication failed"));
          } else {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "JBA answered HTTP " + code));
          }
        } catch (IOException e) {
          // Connection failures, timeouts and a malformed URL all arrive here as IOException and
          // are shown with their message.
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Can't connect to JBA: " + e.getMessage()));
        }
      }
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the error and DoNothingException
      // stops further processing; otherwise the error goes to the caller, with checked exceptions
      // wrapped in RuntimeException.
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
        // The owned transaction is closed whether the test succeeded, reported an error message or
        // threw.
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  public void showDlg() {
    setVisible(true);
  }

  public void hideDlg() {
    setVisible(false);
  }

  /**
   * Uses the same reuse-or-own transaction handling as test; the HtmlDialog.setVisible command is
   * attached to the testJbaSettingsDlg widget rather than to this component.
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
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("testJbaSettingsDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("testJbaSettingsDlg")).getWidgetId(), visible));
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
