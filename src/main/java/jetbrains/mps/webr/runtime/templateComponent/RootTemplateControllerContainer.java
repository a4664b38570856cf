/*
 * Keeps the page factories in a map keyed by the lower-cased name and looks them up the same way,
 * so "Issue" and "ISSUE" find one page. A new map is built aside and then swapped in whole through
 * the volatile field.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pages by name, ignoring case. Set once from the Spring context.
 */
public class RootTemplateControllerContainer {
  private volatile Map<String, RootTemplateController> controllers = new HashMap<String, RootTemplateController>();

  public RootTemplateControllerContainer() {
  }

  public void setRootTemplateControllers(List<RootTemplateController> rootTemplateControllers) {
    Map<String, RootTemplateController> map = new HashMap<String, RootTemplateController>();
    for (RootTemplateController controller : rootTemplateControllers) {
      String name = controller.getControllerName();
      if (name != null && name.length() > 0) {
        // Locale.US keeps the folding the same on any server locale; a later controller with the
        // same name replaces an earlier one.
        map.put(name.toLowerCase(Locale.US), controller);
      }
    }
    controllers = map;
  }

  public boolean containsTemplate(String name) {
    return getRootTemplateController(name) != null;
  }

  public RootTemplateController getRootTemplateController(String name) {
    return name == null ? null : controllers.get(name.toLowerCase(Locale.US));
  }
}
