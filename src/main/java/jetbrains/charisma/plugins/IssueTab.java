package jetbrains.charisma.plugins;

import jetbrains.exodus.database.Entity;

/**
 * A tab that a plug-in adds to the issue page: its id, the template it shows and, for an issue,
 * its caption and whether it is shown. Configured in the Spring XML.
 */
public class IssueTab {
  private String myId;
  private String myTemplateName;

  public IssueTab() {
  }

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  /**
   * The caption on the tab; the id unless a subclass says more.
   */
  public String getName(Entity issue) {
    return getId();
  }

  public boolean showTab(Entity issue) {
    return true;
  }

  /**
   * Whether the tab is drawn again after the issue was saved (old: before, current: after). Tabs
   * that show only their own data do not need to be.
   */
  public boolean shouldUpdate(Entity old, Entity current) {
    return false;
  }
}
