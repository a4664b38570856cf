/*
 * Defines the persistent "EnumField" entity type, the single values held inside an enum bundle.
 * run registers this instance under that type, and both static constructors look up the registered
 * instance to build new values, so run has to happen first. Each value is built through the base
 * field constructor with its bundle, name, ordinal and description. createCopy reuses that path to
 * clone one value into another bundle.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumFieldImpl extends FieldImpl {

  /**
   * Key shared by run, which registers this instance, and by the static constructors, which fetch
   * it; the same string is also passed down as the entity type.
   */
  private static String __ENTITY_TYPE__ = "EnumField";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  public Entity createCopy(Entity bundle, Entity source) {
    // The copy keeps ordinal, name and description. A missing description stays missing. The
    // ordinal is unboxed, so a source with no ordinal throws NullPointerException here.
    Entity field = EnumFieldImpl.constructor(((Integer) PrimitiveAssociationSemantics.get(source, "ordinal", Integer.class, null)).intValue(), (String) PrimitiveAssociationSemantics.get(source, "name", String.class, null), (String) PrimitiveAssociationSemantics.get(source, "description", String.class, null), DnqUtils.cast(bundle, "EnumFieldsBundle"));
    // colorIndex is copied after construction rather than through it; a source with no colorIndex
    // gets 0, so the copy always has a value.
    PrimitiveAssociationSemantics.set(field, "colorIndex", (Integer) PrimitiveAssociationSemantics.get(source, "colorIndex", Integer.class, Integer.valueOf(0)), Integer.class);
    return field;
  }


  protected Entity _constructor(int ordinal, String name, Entity bundle, String _entityType_) {
    // The short form passes a null description, so the value is created without one.
    Entity _this_ = _constructor(ordinal, name, null, bundle, _entityType_);
    return _this_;
  }


  protected Entity _constructor(int ordinal, String name, String description, Entity bundle, String _entityType_) {
    // The base constructor takes bundle, name, ordinal, description, an order different from this
    // method's own parameters.
    Entity _this_ = super._constructor(bundle, name, ordinal, description, _entityType_);
    return _this_;
  }


  public static Entity constructor(int ordinal, String name, Entity bundle) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ordinal, name, bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor(int ordinal, String name, String description, Entity bundle) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ordinal, name, description, bundle, __ENTITY_TYPE__);
  }

}
