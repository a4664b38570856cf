/*
 * Builds script commands that start a ticker widget with an interval in milliseconds, or stop it,
 * by calling the widget's browser-side object through WidgetJs.call.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import org.joda.time.Period;
import webr.framework.runtime.response.JsCommandResponse;

/**
 * Commands for ticker widgets, which raise a tick event every interval while started.
 */
public class HtmlTickComponent {
  private HtmlTickComponent() {
  }

  public static JsCommandResponse start(String widgetId, int intervalMillis) {
    return WidgetJs.call(widgetId, "start", String.valueOf(intervalMillis));
  }

  public static JsCommandResponse start(String widgetId, Period interval) {
    // A two-second Period becomes start(widgetId, 2000); Joda's toStandardDuration throws for
    // periods holding months or years.
    return start(widgetId, (int) interval.toStandardDuration().getMillis());
  }

  public static JsCommandResponse stop(String widgetId) {
    return WidgetJs.call(widgetId, "stop");
  }
}
