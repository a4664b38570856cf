/*
 * Implements the persistent behaviour of "OwnedField", a bundle element with a name, an ordinal
 * and an optional "owner" link. run registers this instance under the type name, so the static
 * constructors can find it. The two constructors differ only in whether an owner entity is linked.
 * createCopy rebuilds a field inside another bundle from the source's name, ordinal and owner.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OwnedFieldImpl extends FieldImpl {

  private static String __ENTITY_TYPE__ = "OwnedField";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance( __ENTITY_TYPE__, this);
  }

  /**
   * Creates a field with no owner link; the super constructor gets null in the same slot as in the
   * owner overload.
   */
  protected Entity _constructor(Entity bundle, String name, int ordinal, String _entityType_) {
    Entity entity;
    entity = super._constructor(bundle, name, ordinal, null, _entityType_);
    return entity;
  }

  protected Entity _constructor(Entity bundle, String name, int ordinal, Entity owner, String _entityType_) {
    Entity entity;
    // The owner is not handed to the super constructor; it is stored afterwards as the to-one
    // "owner" link of the new entity.
    entity = super._constructor(bundle, name, ordinal, null, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "owner", owner);
    return entity;
  }

  @Override
  public Entity createCopy(Entity bundle, Entity entity) {
    // Example: a source field named X with ordinal 3 and owner U becomes a new field X with
    // ordinal 3 and owner U in the given bundle, which is first cast to OwnedFieldBundle.
    return constructor(DnqUtils.cast(bundle, "OwnedFieldBundle"), (java.lang.String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), (((Integer) PrimitiveAssociationSemantics.get(entity, "ordinal", Integer.class, null))).intValue(), AssociationSemantics.getToOne(entity, "owner"));
  }

  public static Entity constructor(Entity bundle, String name, int ordinal) {
    return ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity bundle, String name, int ordinal, Entity owner) {
    return ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, owner, __ENTITY_TYPE__);
  }
}
