package jetbrains.mps.webr.htmlComponent.bl;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands for combo box widgets, sent back as the answer to an event.
 */
public class HtmlComboBoxComponent {
  private HtmlComboBoxComponent() {
  }

  /**
   * Marks the combo box as wrong and shows the message beside it.
   */
  public static JsCommandResponse highlight(String widgetId, String message) {
    return WidgetJs.call(widgetId, "highlight", WidgetJs.string(message));
  }

  public static JsCommandResponse focus(String widgetId) {
    return WidgetJs.call(widgetId, "focus");
  }
}
