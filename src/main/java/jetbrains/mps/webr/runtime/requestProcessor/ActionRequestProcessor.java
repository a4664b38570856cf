package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactoryContainer;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;

/**
 * Actions of the actionFactoryContainer: /Controller/action?params and dispatch actions
 * /Name[/{id}]?params. The factory named by the first path element creates the controller for the
 * second element (the action name, or the id value of a dispatch action) in the request's window
 * (a fresh window id when the request names none); its answer is a redirect, a file or text.
 * Action controllers live for this request only; the window's page controller stays.
 */
public class ActionRequestProcessor extends BaseRequestProcessor {
  public ActionRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    String name = requestUri.getElement(0);
    return name != null && getContainer().containsFactory(name);
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    ActionFactory factory = getContainer().getFactory(requestUri.getElement(0));
    if (factory == null) {
      return null;
    }
    WindowManager windowManager = WindowManager.getWindowManager();
    String windowId = windowManager.getRequestWindowId();
    if (windowId == null || windowId.length() == 0) {
      windowId = windowManager.newWindowId();
    }
    ActionController controller = factory.createAction(requestUri.getElement(1), windowId);
    if (controller == null) {
      return ResponseFactory.getInstance().getNotFoundResponse("Action [" + requestUri.getShortUri() + "] was not found");
    }
    return controller.enterAction();
  }

  private static ActionFactoryContainer getContainer() {
    return (ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer");
  }
}
