package jetbrains.charisma.plugins;

import jetbrains.exodus.database.Entity;

/**
 * Adds a column to the user list, e.g. the OpenID a user logs in with: the column name, whether
 * the column is shown at all, and for each user the cell text and an optional popup.
 */
public abstract class UserLoginDecorator {
  private String myName;

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public boolean show() {
    return true;
  }

  public abstract boolean shouldDecorate(Entity user);

  /**
   * HTML for the user's cell.
   */
  public abstract String decorate(Entity user);

  public boolean showPopup(Entity user) {
    return false;
  }

  public String getPopupText(Entity user) {
    return null;
  }
}
