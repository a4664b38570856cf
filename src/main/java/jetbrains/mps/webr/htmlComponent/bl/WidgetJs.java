package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.JsCommandResponse;

/**
 * Builds the script command that calls a method of a widget's browser-side object, found with
 * cr.findGlobal(widgetId, []) like the page markup does.
 */
final class WidgetJs {
  private WidgetJs() {
  }

  static JsCommandResponse call(String widgetId, String method, String... jsArguments) {
    StringBuilder js = new StringBuilder();
    js.append("cr.findGlobal(\"").append(HtmlStringUtil.stringLiteral(widgetId)).append("\", []).").append(method).append('(');
    for (int i = 0; i < jsArguments.length; i++) {
      if (i > 0) {
        js.append(", ");
      }
      js.append(jsArguments[i]);
    }
    js.append(");");
    return ResponseFactory.getJsResponseFactory().getEvalResponse(js.toString());
  }

  static String string(String text) {
    return text == null ? "null" : "\"" + HtmlStringUtil.stringLiteral(text) + "\"";
  }
}
