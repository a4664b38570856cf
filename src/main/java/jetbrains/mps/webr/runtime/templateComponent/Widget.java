package jetbrains.mps.webr.runtime.templateComponent;

import java.io.Serializable;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCommandResponse;

/**
 * A named element of a component's markup (button, input, dialog ...). Its id is the component's
 * full labeled input name for the widget name (template path + "." + name): the name of the input
 * in posted forms and the id its browser-side object is found by. Its events are that id + ":" +
 * the event type, e.g. "SmartUI.I.tp.untag:click"; the page script posts exactly this as event_.
 */
public class Widget implements Serializable {
  private final ITemplateComponent owner;
  private final String name;

  public Widget(ITemplateComponent owner, String name) {
    this.owner = owner;
    this.name = name;
  }

  public ITemplateComponent getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getWidgetId() {
    return owner.getTemplatePath() + "." + name;
  }

  public String getEventName(String eventType) {
    return getWidgetId() + ":" + eventType;
  }

  public static String getWidgetId(Widget widget) {
    return widget == null ? null : widget.getWidgetId();
  }

  public static void addCommandResponseSafe(Widget widget, JsCommandResponse cr) {
    addCommandResponseSafe(widget == null ? null : widget.getOwner(), cr);
  }

  /**
   * Queues the command on the component. While the controller is already sending the queued
   * commands (a command that queues another), it goes straight into this request's answer instead.
   * Without a component, or for a component outside any page, it goes into this request's answer
   * too.
   */
  public static void addCommandResponseSafe(ITemplateComponent component, JsCommandResponse cr) {
    if (cr == null) {
      return;
    }
    TemplateComponent real = component instanceof FakeTemplateComponent ? ((FakeTemplateComponent) component).getNearestRealComponent() : (TemplateComponent) component;
    TemplateActionController controller = real == null ? null : real.getTemplateActionController();
    boolean sendNow = real == null || controller == null || (controller.isDeferredCommandsPrebuilding() && BaseApplication.isInsideRequestProcessing());
    if (sendNow) {
      if (BaseApplication.getCompositeCommand() != null) {
        cr.prebuildContent();
        BaseApplication.getCompositeCommand().addCommand(cr, real);
      }
    } else {
      real.addCommandResponse(cr);
    }
  }

  @Override
  public String toString() {
    return "Widget[" + getWidgetId() + "]";
  }
}
