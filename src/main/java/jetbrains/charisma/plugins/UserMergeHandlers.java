package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "userMergeHandlers" bean: every handler that runs when two users are merged.
 */
public class UserMergeHandlers {
  private List<UserMergeHandler> myHandlers = new ArrayList<UserMergeHandler>();

  public List<UserMergeHandler> getHandlers() {
    return myHandlers;
  }

  public void setHandlers(List<UserMergeHandler> value) {
    myHandlers = value;
  }
}
