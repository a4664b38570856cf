package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "issueTabs" bean: the plug-in tabs of the issue page, in order.
 */
public class IssueTabs {
  private List<IssueTab> myTabs = new ArrayList<IssueTab>();

  public List<IssueTab> getTabs() {
    return myTabs;
  }

  public void setTabs(List<IssueTab> value) {
    myTabs = value;
  }
}
