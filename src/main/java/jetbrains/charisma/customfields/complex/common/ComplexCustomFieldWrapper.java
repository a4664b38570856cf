/*
 * Abstract base for custom field wrappers on an issue whose subclasses supply the entities the
 * field can take.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.database.Entity;

public abstract class ComplexCustomFieldWrapper<T extends Entity, V> extends CustomFieldWrapper<T, V> {


  protected ComplexCustomFieldWrapper(Entity issue, T field) {
    super(issue, field);
  }

  public abstract Iterable<Entity> getPossibleValues();
}
