package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "userTabs" bean: the plug-in tabs of the user profile, in order.
 */
public class UserTabs {
  private List<UserTab> myTabs = new ArrayList<UserTab>();

  public List<UserTab> getTabs() {
    return myTabs;
  }

  public void setTabs(List<UserTab> value) {
    myTabs = value;
  }
}
