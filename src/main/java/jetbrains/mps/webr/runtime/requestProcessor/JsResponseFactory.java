/*
 * Builds the JavaScript commands sent back for page events: a script to run, a location change, or
 * a list of messages. Every message path ends in getShowErrorMessagesResponse. It serialises the
 * messages as a JavaScript array and wraps that array in a function which passes it to
 * cr.showMessages or falls back to a single alert.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Collections;

import webr.framework.controller.ErrorMessageManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.runtime.response.ResponseAction;

/**
 * Answers to page events: scripts the page runs. Messages are shown by the page's
 * cr.showMessages(messages) when the page has it (each message {text, severity, input, property};
 * input is the full name of the form input it is about), by alert otherwise.
 */
public class JsResponseFactory {
  protected JsResponseFactory() {
  }

  public JsCommandResponse getEvalResponse(String script) {
    return new JsCommandResponse(script);
  }

  public CommandResponseAction getRedirectResponse(String url) {
    // The URL goes through literal before it is placed in the script string; a null URL becomes an
    // empty string.
    return new JsCommandResponse("window.location.href = \"" + literal(url) + "\"");
  }

  public CommandResponseAction getForbiddenResponse(String message) {
    return getShowMessageResponse(message == null ? "Access denied" : message);
  }

  public ResponseAction getInternalServerErrorResponse(String message) {
    return getShowMessageResponse(message == null ? "Internal server error" : message);
  }

  private CommandResponseAction getShowMessageResponse(String message) {
    // A single error message tied to no input.
    return getShowErrorMessagesResponse(Collections.singletonList(new ErrorMessageManager.Message(message, ErrorMessageManager.Severity.ERROR, null)));
  }

  public CommandResponseAction getShowErrorMessagesResponse(Iterable<ErrorMessageManager.Message> messages) {
    StringBuilder list = new StringBuilder("[");
    StringBuilder plain = new StringBuilder();
    for (ErrorMessageManager.Message message : messages) {
      // list starts as "[", so a length above 1 means an object was already appended and needs a
      // separator.
      if (list.length() > 1) {
        list.append(", ");
      }
      list.append("{text: \"").append(literal(message.getText())).append('"');
      // A message with no severity is reported as ERROR.
      list.append(", severity: \"").append(message.getSeverity() == null ? ErrorMessageManager.Severity.ERROR : message.getSeverity()).append('"');
      list.append(", input: ").append(message.getInputName() == null ? "null" : "\"" + literal(message.getInputName()) + "\"");
      list.append(", property: ").append(message.getPropertyName() == null ? "null" : "\"" + literal(message.getPropertyName()) + "\"");
      list.append('}');
      if (plain.length() > 0) {
        // An escaped newline inside the JavaScript string, so the alert shows each message on its
        // own line.
        plain.append("\\n");
      }
      // The text may hold markup; alert shows it without tags.
      plain.append(literal(message.getText() == null ? "" : message.getText().replaceAll("<[^>]*>", " ")));
    }
    list.append(']');
    // Example: messages "A" and "B" produce an array of two objects and the fallback
    // alert("A\nB").
    return new JsCommandResponse("(function (messages) { if (window.cr && cr.showMessages) { cr.showMessages(messages); } else { alert(\"" + plain + "\"); } })(" + list + ")");
  }

  private static String literal(String text) {
    // Null becomes an empty string; other text is passed through HtmlStringUtil.stringLiteral for
    // the double-quoted strings built here.
    return text == null ? "" : HtmlStringUtil.stringLiteral(text);
  }
}
