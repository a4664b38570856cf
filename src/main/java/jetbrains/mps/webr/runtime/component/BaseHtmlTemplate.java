package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.JsCommandResponse;

/**
 * Page commands a component sends: messages (their text may hold markup), redirects and history.
 * Messages go to the page script's cr.showMessages, or to an alert without it.
 */
public class BaseHtmlTemplate {
  /**
   * How long a message stays, in milliseconds, when the caller names no time.
   */
  public static final int DEFAULT_TIMEOUT = 5000;

  private BaseHtmlTemplate() {
  }

  public static JsCommandResponse showErrorMessage(TemplateComponent component, String message) {
    return message(message, "ERROR", 0);
  }

  public static JsCommandResponse showErrorMessage(TemplateComponent component, String message, int timeout) {
    return message(message, "ERROR", timeout);
  }

  public static JsCommandResponse showErrorMessageDefault(TemplateComponent component, String message) {
    return message(message, "ERROR", DEFAULT_TIMEOUT);
  }

  public static JsCommandResponse showInfoMessage(TemplateComponent component, String message) {
    return message(message, "INFO", 0);
  }

  public static JsCommandResponse showInfoMessage(TemplateComponent component, String message, int timeout) {
    return message(message, "INFO", timeout);
  }

  public static JsCommandResponse showInfoMessageDefault(TemplateComponent component, String message) {
    return message(message, "INFO", DEFAULT_TIMEOUT);
  }

  public static JsCommandResponse showSystemMessageDefault(TemplateComponent component, String message) {
    return message(message, "SYSTEM", DEFAULT_TIMEOUT);
  }

  /**
   * A system message shown in the page itself rather than as a popup.
   */
  public static JsCommandResponse showInlineSystemMessage(TemplateComponent component, String message) {
    return new JsCommandResponse("(function (m) { if (window.cr && cr.showInlineMessage) { cr.showInlineMessage(m); } else if (window.cr && cr.showMessages) { cr.showMessages([{text: m, severity: \"SYSTEM\", input: null, property: null, timeout: 0}]); } })(\"" + literal(message) + "\")");
  }

  public static JsCommandResponse closeErrorsPopup(TemplateComponent component) {
    return new JsCommandResponse("if (window.cr && cr.closeMessages) { cr.closeMessages(); }");
  }

  /**
   * The request attribute holding the last redirect queued while the request ran: a page that
   * queues one while it is entered (GET) answers with it.
   */
  public static final String REDIRECT = BaseHtmlTemplate.class.getName() + ".redirect";

  public static JsCommandResponse redirect(TemplateComponent component, String url) {
    if (BaseApplication.getRequest() != null) {
      BaseApplication.getRequest().setAttribute(REDIRECT, url);
    }
    return new JsCommandResponse("window.location.href = \"" + literal(url) + "\"");
  }

  public static JsCommandResponse reloadWindow(TemplateComponent component) {
    return new JsCommandResponse("window.location.reload()");
  }

  public static JsCommandResponse historyBack(TemplateComponent component) {
    return new JsCommandResponse("window.history.back()");
  }

  /**
   * A timeout of 0 keeps the message until the user closes it.
   */
  private static JsCommandResponse message(String message, String severity, int timeout) {
    String text = literal(message);
    String plain = literal(message == null ? "" : message.replaceAll("<[^>]*>", " "));
    return new JsCommandResponse("(function (messages) { if (window.cr && cr.showMessages) { cr.showMessages(messages); } else { alert(\"" + plain + "\"); } })([{text: \"" + text + "\", severity: \"" + severity + "\", input: null, property: null, timeout: " + timeout + "}])");
  }

  private static String literal(String text) {
    return text == null ? "" : HtmlStringUtil.stringLiteral(text);
  }
}
