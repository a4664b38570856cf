package jetbrains.mps.webr.htmlComponent.bl;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands for multi-value box widgets, sent back as the answer to an event.
 */
public class HtmlMultiBoxComponent {
  private HtmlMultiBoxComponent() {
  }

  /**
   * Marks the box as wrong and shows the message; focus and select move the caret there and select its text.
   */
  public static JsCommandResponse highlight(String widgetId, String message, boolean focus, boolean select) {
    return WidgetJs.call(widgetId, "highlight", WidgetJs.string(message), String.valueOf(focus), String.valueOf(select));
  }
}
