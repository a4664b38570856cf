/*
 * Looks up action factories by controller name without regard to case. The list is turned into a
 * name-keyed map lazily on the first lookup, once, so the list must be set before that.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.lang.StringUtils;

public class ActionFactoryContainer {

  private List<ActionFactory> actionFactories;
  /**
   * Volatile so the double-checked lazy build below publishes a fully filled map to other threads.
   */
  private volatile Map<String, ActionFactory> actionFactoriesMap;

  public void setActionFactories(List<ActionFactory> actionFactories) {
    this.actionFactories = actionFactories;
  }

  public boolean containsFactory(String controllerName) {
    String name = getNormalizedName(controllerName);
    return getActionFactories().containsKey(name);
  }

  public ActionFactory getFactory(String controllerName) {
    String name = getNormalizedName(controllerName);
    return getActionFactories().get(name);
  }

  private Map<String, ActionFactory> getActionFactories() {
    if (actionFactoriesMap == null) {
      synchronized (this) {
        if (actionFactoriesMap == null) {
          // fill the map completely before publishing it to other threads
          Map<String, ActionFactory> factoriesMap = MapSequence.fromMap(new HashMap<String, ActionFactory>());
          for (ActionFactory actionFactory : ListSequence.fromList(actionFactories)) {
            String controllerName = actionFactory.getControllerName();
            // Factories with an empty name are skipped; when two names collide after lowercasing,
            // the later factory in the list wins.
            if (StringUtils.isNotEmpty(controllerName)) {
              MapSequence.fromMap(factoriesMap).put(getNormalizedName(controllerName), actionFactory);
            }
          }
          actionFactoriesMap = factoriesMap;
        }
      }
    }
    return actionFactoriesMap;
  }

  private static String getNormalizedName(String name) {
    // Fixed to Locale.US so "Admin" and "ADMIN" map to the same key on any default locale; null
    // stays null.
    return name != null ? name.toLowerCase(Locale.US) : null;
  }
}
