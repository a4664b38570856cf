package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

/**
 * The windows (browser pages) of one HTTP session: each window id names the action controller
 * that holds the page's state. Kept as an attribute of the session. When a session holds more
 * than MAX_WINDOWS windows, the least recently used ones that are ready to die are destroyed.
 */
public class WindowManager implements Serializable {
  private static final Log log = LogFactory.getLog(WindowManager.class);
  private static final String ATTRIBUTE = WindowManager.class.getName();
  private static final int MAX_WINDOWS = 16;
  private static final SecureRandom RANDOM = new SecureRandom();

  // access order: the last used window is the last one
  private final Map<String, ActionController> controllers = new LinkedHashMap<String, ActionController>(16, 0.75f, true);

  /**
   * The window manager of the current request's session, created when there is none; null
   * outside a request.
   */
  public static WindowManager getWindowManager() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return null;
    }
    HttpSession session = request.getSession();
    synchronized (session) {
      WindowManager manager = getWindowManager(session);
      if (manager == null) {
        manager = new WindowManager();
        session.setAttribute(ATTRIBUTE, manager);
      }
      return manager;
    }
  }

  /**
   * The window manager of that session, or null when it has none (or the session is invalid).
   */
  public static WindowManager getWindowManager(HttpSession session) {
    try {
      return session == null ? null : (WindowManager) session.getAttribute(ATTRIBUTE);
    } catch (IllegalStateException e) {
      return null;
    }
  }

  /**
   * The window_id of the current request (a multipart request is read first), or null.
   */
  public String getRequestWindowId() {
    if (BaseApplication.getRequest() == null) {
      return null;
    }
    FileUploadRequestProcessor.prepareRequest();
    return BaseApplication.getCurrentWindowId();
  }

  /**
   * A new window id, unique in this session.
   */
  public String newWindowId() {
    synchronized (controllers) {
      String windowId;
      do {
        windowId = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
      } while (controllers.containsKey(windowId));
      return windowId;
    }
  }

  public ActionController getActionController(String windowId) {
    if (windowId == null) {
      return null;
    }
    synchronized (controllers) {
      return controllers.get(windowId);
    }
  }

  /**
   * Makes the controller the one of its window; the controller the window had before is
   * destroyed.
   */
  public void putActionController(ActionController controller) {
    List<ActionController> dead = new ArrayList<ActionController>();
    synchronized (controllers) {
      ActionController old = controllers.put(controller.getWindowId(), controller);
      if (old != null && old != controller) {
        dead.add(old);
      }
      int excess = controllers.size() - MAX_WINDOWS;
      if (excess > 0) {
        for (ActionController candidate : new ArrayList<ActionController>(controllers.values())) {
          if (excess <= 0) {
            break;
          }
          if (candidate != controller && candidate.isReadyToDie()) {
            controllers.remove(candidate.getWindowId());
            dead.add(candidate);
            excess--;
          }
        }
      }
    }
    for (ActionController each : dead) {
      destroy(each);
    }
  }

  public int getActionControllersCount() {
    synchronized (controllers) {
      return controllers.size();
    }
  }

  /**
   * Destroys every window (the session ends).
   */
  public void destroy() {
    List<ActionController> all;
    synchronized (controllers) {
      all = new ArrayList<ActionController>(controllers.values());
      controllers.clear();
    }
    for (ActionController controller : all) {
      destroy(controller);
    }
  }

  private static void destroy(ActionController controller) {
    try {
      controller.destroy();
    } catch (RuntimeException e) {
      log.error("Can't destroy window [" + controller.getWindowId() + "]", e);
    }
  }
}
