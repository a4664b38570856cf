package jetbrains.mps.webr.htmlComponent.bl;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands for select widgets, sent back as the answer to an event.
 */
public class HtmlSelectComponent {
  private HtmlSelectComponent() {
  }

  /**
   * Marks the select as wrong and shows the message beside it.
   */
  public static JsCommandResponse highlight(String widgetId, String message) {
    return WidgetJs.call(widgetId, "highlight", WidgetJs.string(message));
  }
}
