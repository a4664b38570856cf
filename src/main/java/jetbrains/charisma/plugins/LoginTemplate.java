package jetbrains.charisma.plugins;

/**
 * A block a plug-in adds to the log-in page (e.g. log in with OpenID): the template it renders and
 * whether it is shown.
 */
public class LoginTemplate {
  private String myTemplateName;

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public boolean show() {
    return true;
  }
}
