package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import webr.framework.runtime.response.ResponseAction;

/**
 * An event handler that answers the event with a response of its own (a redirect, a file ...)
 * instead of the collected page commands. It sets it with setResponseAction while it handles.
 */
public class TemplateActionHandler extends TemplateEventHandler {
  private ResponseAction responseAction;

  public TemplateActionHandler(String eventName) {
    super(eventName);
  }

  public TemplateActionHandler(String eventName, _FunctionTypes._void_P0_E0 handler) {
    super(eventName, handler);
  }

  @Override
  public void handle() {
    responseAction = null;
    super.handle();
  }

  public ResponseAction getResponseAction() {
    return responseAction;
  }

  public void setResponseAction(ResponseAction responseAction) {
    this.responseAction = responseAction;
  }
}
