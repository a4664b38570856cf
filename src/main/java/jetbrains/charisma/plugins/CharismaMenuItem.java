/*
 * Describes one menu entry: the menu it belongs to, its title, its template name and an on-top
 * flag. Its URL is built from the template name, and it is always visible unless a subclass
 * overrides isVisible.
 */
package jetbrains.charisma.plugins;

import webr.framework.url.UrlUtil;

public class CharismaMenuItem {
  private CharismaMenu myMenu;
  private String myTitle;
  private String myTemplateName;
  private boolean myOnTop;

  public CharismaMenuItem() {
    super();
    // A new item starts off the top position until setOnTop(true) is called.
    setOnTop(false);
  }

  public String getUrl() {
    // The second argument is null, so the URL depends on the template name alone.
    return UrlUtil.getHtmlTemplateUri(getTemplateName(), null);
  }

  public boolean isVisible() {
    return true;
  }

  public CharismaMenu getMenu() {
    return myMenu;
  }

  public void setMenu(CharismaMenu value) {
    myMenu = value;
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

  public boolean getOnTop() {
    return myOnTop;
  }

  public void setOnTop(boolean value) {
    myOnTop = value;
  }
}
