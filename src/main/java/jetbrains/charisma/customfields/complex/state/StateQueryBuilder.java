/*
 * Gives BundleQueryBuilder a state's name as the field name it matches on; a state with no name
 * gives null.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleQueryBuilder;
import jetbrains.exodus.database.Entity;

/**
 * Search queries for a state, matched by its name.
 */
public class StateQueryBuilder extends BundleQueryBuilder<Entity> {
  @Override
  protected String getFieldName(Entity fieldValue) {
    return (String) PrimitiveAssociationSemantics.get(fieldValue, "name", String.class, null);
  }
}
