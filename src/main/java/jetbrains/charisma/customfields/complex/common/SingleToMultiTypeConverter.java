/*
 * Switches a custom field prototype from the converter's source type (getFrom) to its target type
 * (getTo) in place, but only when the prototype currently has the source type.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleToMultiTypeConverter extends CustomFieldConverter {

  @Override
  public void convert(final Entity prototype) {
    // Compares types by identity. The message names the prototype's actual type and this
    // converter, and nothing is changed when the check fails.
    if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) != getFrom()) {
      throw new IllegalArgumentException("Can't convert from " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getName() + " using " + getName() + " converter");
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).changeType(getTo(), prototype);
  }
}
