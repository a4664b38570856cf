package jetbrains.charisma.plugins;

import java.util.ArrayList;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A menu that plug-ins add items to, such as the "adminMenu" bean. The items come from the
 * CharismaMenus registry (set as "menus", else the "charismaMenus" bean), which groups all
 * configured items by menu.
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
    CharismaMenus menus = myMenus != null ? myMenus : (CharismaMenus) ServiceLocator.getOptionalBean("charismaMenus");
    Iterable<CharismaMenuItem> items = menus == null ? null : menus.getItems(this);
    return items == null ? new ArrayList<CharismaMenuItem>() : items;
  }
}
