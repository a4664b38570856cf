/*
 * Holds the type and name chosen for a new custom field and creates the prototype entity lazily
 * from them.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;

public class NewPrototypeInfo implements PrototypeInfo {
  /**
   * Stays null until the first call to getPrototype. clear resets it to null.
   */
  private Entity prototype;
  private final CustomFieldType type;
  private String name;

  public NewPrototypeInfo(CustomFieldType type, String name) {
    this.type = type;
    this.name = name;
  }

  /**
   * Deletes the created entity and resets the field, so the next getPrototype call builds a fresh
   * prototype.
   */
  public void clear() {
    if (!EntityOperations.equals(prototype, null)) {
      EntityOperations.remove(prototype);
      prototype = null;
    }
  }

  /**
   * The first call asks the type for a prototype with the current name. Later calls return the
   * cached entity.
   */
  public Entity getPrototype() {
    if (EntityOperations.equals(prototype, null)) {
      prototype = type.getPrototype(name);
    }
    return prototype;
  }

  public String getName() {
    return name;
  }

  /**
   * Before creation, only the stored name changes, and creation uses it. After creation, the
   * entity's "name" property is updated as well.
   */
  public void setName(String newName) {
    name = newName;
    if (!EntityOperations.equals(prototype, null)) {
      PrimitiveAssociationSemantics.set(prototype, "name", newName, String.class);
    }
  }

  public CustomFieldType getType() {
    return type;
  }

  /**
   * Has an empty body, so it never throws.
   */
  public void checkRemoved() throws MasterException {
  }
}
