/*
 * Persistent class for State entities. run registers this instance under "State". The static
 * constructor then fetches that registered instance and calls _constructor, so run must have
 * happened before any state is created. _constructor builds the entity through FieldImpl and marks
 * it unresolved. createCopy rebuilds a state inside another states bundle.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for "State" entities: a value of a states bundle that is either resolved or
 * not. A new state is unresolved.
 */
public class StateImpl extends FieldImpl {
  /**
   * The same type name is used to register the instance and to look it up when creating entities.
   */
  private static String __ENTITY_TYPE__ = "State";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity bundle, String name, int ordinal, String _entityType_) {
    Entity entity = super._constructor(bundle, name, ordinal, null, _entityType_);
    PrimitiveAssociationSemantics.set(entity, "isResolved", false, Boolean.class);
    return entity;
  }

  /**
   * Copies name, ordinal, resolved flag, description and color into the bundle.
   */
  @Override
  public Entity createCopy(Entity bundle, Entity entity) {
    // The target bundle is cast to StatesBundle. The ordinal falls back to 0 when unset before it
    // is unboxed.
    Entity copy = constructor(DnqUtils.cast(bundle, "StatesBundle"), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), ((Integer) PrimitiveAssociationSemantics.get(entity, "ordinal", Integer.class, 0)).intValue());
    PrimitiveAssociationSemantics.set(copy, "isResolved", PrimitiveAssociationSemantics.get(entity, "isResolved", Boolean.class, false), Boolean.class);
    PrimitiveAssociationSemantics.set(copy, "description", PrimitiveAssociationSemantics.get(entity, "description", String.class, null), String.class);
    // The color index is copied as stored, so a 0 stays 0 in the copy.
    PrimitiveAssociationSemantics.set(copy, "colorIndex", PrimitiveAssociationSemantics.get(entity, "colorIndex", Integer.class, 0), Integer.class);
    return copy;
  }

  public static Entity constructor(Entity bundle, String name, int ordinal) {
    return ((StateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, __ENTITY_TYPE__);
  }
}
