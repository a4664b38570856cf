package jetbrains.charisma.plugins;

import jetbrains.exodus.database.Entity;

/**
 * A block a plug-in adds to the user information shown on issues and profiles: the template it
 * renders and whether it shows for a user.
 */
public class UserInfo {
  private String myTemplateName;

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public boolean showInfo(Entity user) {
    return true;
  }
}
