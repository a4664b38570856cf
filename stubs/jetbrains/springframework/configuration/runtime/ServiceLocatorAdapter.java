// Stand-in for the service-locator runtime's listener adapter, written from this project's callers: a listener without dependees.
package jetbrains.springframework.configuration.runtime;

import java.util.Collections;
import java.util.List;

public abstract class ServiceLocatorAdapter implements ServiceLocatorListener {
  public void onAfterInit() {
    // subclasses override the hook they need
  }

  public List<String> getDependeeNames() {
    return Collections.emptyList();
  }
}
