package jetbrains.charisma.plugins;

import jetbrains.exodus.database.Entity;

/**
 * A tab of the project settings page: its name, the template it shows, whether it shows for a
 * project, and whether a newly created project opens on it. Configured in the Spring XML.
 */
public class ProjectTab {
  private String myName;
  private String myTemplate;
  private boolean myRedirectAfterProjectCreation;

  public ProjectTab() {
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getTemplate() {
    return myTemplate;
  }

  public void setTemplate(String value) {
    myTemplate = value;
  }

  public boolean getRedirectAfterProjectCreation() {
    return myRedirectAfterProjectCreation;
  }

  public void setRedirectAfterProjectCreation(boolean value) {
    myRedirectAfterProjectCreation = value;
  }

  public boolean isShown(Entity project) {
    return true;
  }
}
