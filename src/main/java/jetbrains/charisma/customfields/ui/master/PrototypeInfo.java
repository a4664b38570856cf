/*
 * Describes the chosen prototype (its type, name and entity) and supports clearing it and checking
 * for removal.
 */
package jetbrains.charisma.customfields.ui.master;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;

public interface PrototypeInfo {
  CustomFieldType getType();
  String getName();
  Entity getPrototype();
  void clear();
  void checkRemoved() throws MasterException;
}
