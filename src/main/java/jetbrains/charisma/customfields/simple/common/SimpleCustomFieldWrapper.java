/*
 * Wraps an issue and its field entity for simple fields. The text shown for an unset value comes
 * from the field's "nullValueText" string property, which defaults to null.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.database.Entity;

import org.jetbrains.annotations.NotNull;

public abstract class SimpleCustomFieldWrapper<V> extends CustomFieldWrapper<Entity, V> {
  protected SimpleCustomFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  @NotNull
  public String getEmptyElementText() {
    return (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
  }
}
