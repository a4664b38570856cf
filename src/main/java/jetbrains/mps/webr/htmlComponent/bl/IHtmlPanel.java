package jetbrains.mps.webr.htmlComponent.bl;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Panel widgets (dialogs among them) that can be shown and hidden from an event answer.
 */
public interface IHtmlPanel {
  static JsCommandResponse setVisible(String widgetId, boolean visible) {
    return WidgetJs.call(widgetId, "setVisible", String.valueOf(visible));
  }
}
