package jetbrains.mps.webr.htmlComponent.bl;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands for dialog widgets, sent back as the answer to an event.
 */
public class HtmlDialog {
  private HtmlDialog() {
  }

  public static JsCommandResponse setVisible(String widgetId, boolean visible) {
    return WidgetJs.call(widgetId, "setVisible", String.valueOf(visible));
  }
}
