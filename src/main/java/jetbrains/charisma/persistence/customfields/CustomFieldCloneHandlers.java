/*
 * Holds the handler list as given to setHandlers, without copying it; getHandlers returns null
 * until it is set.
 */
package jetbrains.charisma.persistence.customfields;

import java.util.List;

public class CustomFieldCloneHandlers {

  private List<CustomFieldCloneHandler> myHandlers;

  public List<CustomFieldCloneHandler> getHandlers() {
    return myHandlers;
  }

  public void setHandlers(List<CustomFieldCloneHandler> value) {
    myHandlers = value;
  }
}
