// Stand-in for the service-locator runtime's listener type, written from this project's callers: a bean told when the locator has started.
package jetbrains.springframework.configuration.runtime;

import java.util.List;

public interface ServiceLocatorListener {
  /**
   * Called once, after the context has been refreshed and every listener this one depends on has run.
   */
  void onAfterInit();

  /**
   * Bean names of the listeners that must run before this one; names that are not listener beans are ignored.
   */
  List<String> getDependeeNames();
}
