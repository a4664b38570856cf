/*
 * Supplies the shared bundle query builder with a build entity's display name, read as its "name"
 * string property.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleQueryBuilder;
import jetbrains.exodus.database.Entity;

public class BuildQueryBuilder extends BundleQueryBuilder<Entity> {
  @Override
  protected String getFieldName(Entity fieldValue) {
    return (String) PrimitiveAssociationSemantics.get(fieldValue, "name", String.class, null);
  }
}
