package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A handler registered on a component under an event name (Widget.getEventName or
 * TemplateComponent.getEventPath). Subclasses that take only the name override handle().
 */
public class TemplateEventHandler {
  private final String eventName;
  private final _FunctionTypes._void_P0_E0 handler;
  private final _FunctionTypes._return_P0_E0<? extends Boolean> condition;

  public TemplateEventHandler(String eventName) {
    this(eventName, null, null);
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 handler) {
    this(eventName, handler, null);
  }

  /**
   * The condition is asked before each run; when it does not answer true the event is refused.
   */
  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 handler, _FunctionTypes._return_P0_E0<? extends Boolean> condition) {
    this.eventName = eventName;
    this.handler = handler;
    this.condition = condition;
  }

  public String getEventName() {
    return eventName;
  }

  public void handle() {
    if (condition != null && !Boolean.TRUE.equals(condition.invoke())) {
      throw new SecurityException("You have no permission to do this");
    }
    if (handler != null) {
      handler.invoke();
    }
  }
}
