/*
 * Groups menu items by the menu they name and keeps each group sorted by title. setItems rebuilds
 * the whole map on every call, so items from an earlier call are dropped. getItems returns the
 * sorted group for a menu, or whatever the map gives for a menu no item named.
 */
package jetbrains.charisma.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public class CharismaMenus {
  private Map<CharismaMenu, List<CharismaMenuItem>> items;

  public void setItems(List<CharismaMenuItem> items) {
    this.items = MapSequence.fromMap(new HashMap<CharismaMenu, List<CharismaMenuItem>>());
    ListSequence.fromList(items).visitAll(new IVisitor<CharismaMenuItem>() {
      public void visit(CharismaMenuItem it) {
        // Items are bucketed by getMenu(); a null menu is a valid HashMap key and forms its own
        // group.
        List<CharismaMenuItem> targetMenuItems = MapSequence.fromMap(CharismaMenus.this.items).get(it.getMenu());
        if (targetMenuItems == null) {
          targetMenuItems = ListSequence.fromList(new LinkedList<CharismaMenuItem>());
          MapSequence.fromMap(CharismaMenus.this.items).put(it.getMenu(), targetMenuItems);
        }
        ListSequence.fromList(targetMenuItems).addElement(it);
      }
    });
    // Second pass replaces each bucket with a copy sorted by title in ascending order; for
    // example, titles "Tools" and "Admin" come back as "Admin", "Tools". Only values change, so
    // the map's keys stay as built.
    MapSequence.fromMap(this.items).visitAll(new IVisitor<IMapping<CharismaMenu, List<CharismaMenuItem>>>() {
      public void visit(IMapping<CharismaMenu, List<CharismaMenuItem>> it) {
        MapSequence.fromMap(CharismaMenus.this.items).put(it.key(), ListSequence.fromList(it.value()).sort(new ISelector<CharismaMenuItem, Comparable<?>>() {
          public Comparable<?> select(CharismaMenuItem it) {
            return it.getTitle();
          }
        }, true).toListSequence());
      }
    });
  }

  public Iterable<CharismaMenuItem> getItems(CharismaMenu menu) {
    return MapSequence.fromMap(items).get(menu);
  }
}
