package jetbrains.mps.webr.htmlComponent.bl;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands for popup widgets, sent back as the answer to an event.
 */
public class HtmlPopupComponent {
  private HtmlPopupComponent() {
  }

  public static JsCommandResponse show(String widgetId) {
    return WidgetJs.call(widgetId, "show");
  }
}
