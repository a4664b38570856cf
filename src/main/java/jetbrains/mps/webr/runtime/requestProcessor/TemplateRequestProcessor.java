/*
 * Answers page requests whose first path element names a root controller in the container bean.
 * processRequest picks a window id, either the request's own or a fresh one, and makes it current.
 * It then asks the root controller for an action controller for the optional id element, registers
 * that controller with the window manager and returns the result of its enterAction.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateControllerContainer;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

/**
 * Pages: /Name[/{id}]?params, Name being a root controller of the rootTemplateControllerContainer.
 * Each page load opens a window (a new window id unless the request names one), whose controller
 * the window manager keeps for the page's events.
 */
public class TemplateRequestProcessor extends BaseRequestProcessor {
  public TemplateRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    String name = requestUri.getElement(0);
    // A request with no first element is never a page.
    return name != null && getContainer().containsTemplate(name);
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    String name = requestUri.getElement(0);
    RootTemplateController factory = getContainer().getRootTemplateController(name);
    if (factory == null) {
      // Null means the URL is not handled here.
      return null;
    }
    WindowManager windowManager = WindowManager.getWindowManager();
    String windowId = windowManager.getRequestWindowId();
    if (windowId == null || windowId.length() == 0) {
      windowId = windowManager.newWindowId();
    }
    // The window id is made current before the controller is created and entered.
    BaseApplication.setCurrentWindowId(windowId);
    ActionController controller = factory.createAction(requestUri.getElement(1), windowId);
    if (controller == null) {
      return ResponseFactory.getInstance().getNotFoundResponse("Page [" + requestUri.getShortUri() + "] was not found");
    }
    // Registering replaces and destroys any controller the window had before. It may also destroy
    // idle windows when the session holds too many.
    windowManager.putActionController(controller);
    try {
      return controller.enterAction();
    } catch (PageNotFoundException e) {
      return ResponseFactory.getInstance().getNotFoundResponse(e.getMessage() != null ? e.getMessage() : "Page [" + requestUri.getShortUri() + "] was not found");
    }
  }

  private static RootTemplateControllerContainer getContainer() {
    // The container is looked up on every call rather than kept.
    return (RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer");
  }
}
