package jetbrains.charisma.plugins;

/**
 * A tab that a plug-in adds to the user profile: its title, the template it shows and whether it
 * is shown. Configured in the Spring XML.
 */
public class UserTab {
  private String myTitle;
  private String myTemplateName;

  public UserTab() {
  }

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String value) {
    myTitle = value;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public boolean showTab() {
    return true;
  }
}
