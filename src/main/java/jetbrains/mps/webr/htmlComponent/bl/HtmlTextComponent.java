package jetbrains.mps.webr.htmlComponent.bl;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands for text field widgets, sent back as the answer to an event.
 */
public class HtmlTextComponent {
  private HtmlTextComponent() {
  }

  /**
   * Marks the field as wrong and shows the message beside it.
   */
  public static JsCommandResponse highlight(String widgetId, String message) {
    return WidgetJs.call(widgetId, "highlight", WidgetJs.string(message));
  }

  /**
   * As highlight(widgetId, message); focus and select also move the caret into the field and select its text.
   */
  public static JsCommandResponse highlight(String widgetId, String message, boolean focus, boolean select) {
    return WidgetJs.call(widgetId, "highlight", WidgetJs.string(message), String.valueOf(focus), String.valueOf(select));
  }

  public static JsCommandResponse unHighlight(String widgetId) {
    return WidgetJs.call(widgetId, "unHighlight");
  }

  public static JsCommandResponse focus(String widgetId) {
    return WidgetJs.call(widgetId, "focus");
  }
}
