package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;

/**
 * Page events: POST /_events with event_ (the event's name) and window_id (the page's window).
 * The window's controller runs the handlers and answers with scripts for the page; a window the
 * session no longer holds (it expired, or the server restarted) gets the page reloaded.
 */
public class EventRequestProcessor extends BaseRequestProcessor {
  private static final Log log = LogFactory.getLog(EventRequestProcessor.class);
  public static final String EVENTS = "_events";

  public EventRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    return EVENTS.equalsIgnoreCase(requestUri.getElement(0));
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    WindowManager windowManager = WindowManager.getWindowManager();
    String windowId = windowManager.getRequestWindowId();
    ActionController actionController = windowManager.getActionController(windowId);
    if (!(actionController instanceof TemplateActionController)) {
      if (log.isDebugEnabled()) {
        log.debug("No page for window [" + windowId + "], reloading");
      }
      return ResponseFactory.getJsResponseFactory().getEvalResponse("window.location.reload()");
    }
    return ((TemplateActionController) actionController).handleEvent(ControllerOperations.getEventName());
  }
}
