/*
 * Gives the shared bundle query builder each enum value's name property, which comes back as null
 * when the value has no name.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleQueryBuilder;
import jetbrains.exodus.database.Entity;

public class EnumQueryBuilder extends BundleQueryBuilder<Entity> {
  @Override
  protected String getFieldName(Entity value) {
    return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
  }
}
