package jetbrains.charisma.plugins;

import java.util.ArrayList;

/**
 * A menu that plug-ins add items to, such as the "adminMenu" bean. The items come from the
 * CharismaMenus registry, which groups all configured items by menu.
 */
public class CharismaMenu {
  private String myName;
  private CharismaMenus myMenus;

  public CharismaMenu() {
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public void setMenus(CharismaMenus value) {
    myMenus = value;
  }

  /**
   * This menu's items sorted by title; empty when none is configured.
   */
  public Iterable<CharismaMenuItem> getItems() {
    Iterable<CharismaMenuItem> items = myMenus == null ? null : myMenus.getItems(this);
    return items == null ? new ArrayList<CharismaMenuItem>() : items;
  }
}
