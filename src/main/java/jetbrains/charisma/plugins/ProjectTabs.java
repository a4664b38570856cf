package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "projectTabs" bean: the tabs of the project settings page, in order.
 */
public class ProjectTabs {
  private List<ProjectTab> myTabs = new ArrayList<ProjectTab>();

  public List<ProjectTab> getTabs() {
    return myTabs;
  }

  public void setTabs(List<ProjectTab> value) {
    myTabs = value;
  }
}
