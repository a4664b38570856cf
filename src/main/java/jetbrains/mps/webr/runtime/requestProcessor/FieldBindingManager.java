package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.database.exceptions.EntityFieldHandler;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.BaseApplicationListener;

/**
 * Remembers, for the current request, which form input set which entity field (bound values
 * register their bindings while an event populates them), so that a validation error about the
 * field is shown beside the input. The bindings are forgotten when the request ends.
 */
public class FieldBindingManager implements BaseApplicationListener {
  private final ThreadLocal<Map<EntityFieldHandler, String>> bindings = new ThreadLocal<Map<EntityFieldHandler, String>>();

  public FieldBindingManager() {
    BaseApplication.addListener(this);
  }

  public void addBinding(EntityFieldHandler handler, String inputName) {
    Map<EntityFieldHandler, String> map = bindings.get();
    if (map == null) {
      map = new HashMap<EntityFieldHandler, String>();
      bindings.set(map);
    }
    map.put(handler, inputName);
  }

  /**
   * The full name of the input bound to that field in this request, or null.
   */
  public String getInputName(EntityFieldHandler handler) {
    Map<EntityFieldHandler, String> map = bindings.get();
    return map == null || handler == null ? null : map.get(handler);
  }

  public void startRequestProcessing() {
    bindings.remove();
  }

  public void finishRequestProcessing() {
    bindings.remove();
  }
}
