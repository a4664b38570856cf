package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for the "Build" entity type. run() registers this instance, and the static
 * constructor looks it up.
 */
public class BuildImpl extends FieldImpl {

  private static String __ENTITY_TYPE__ = "Build";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Reorders the arguments for the FieldImpl constructor as parent, name, ordinal, then null.
   */
  protected Entity _constructor(int ord, String name, Entity parent, String _entityType_) {
    Entity entity = super._constructor(parent, name, ord, null, _entityType_);
    return entity;
  }

  public Entity createCopy(Entity bundle, Entity entity) {
    // Copies a build into the given bundle, cast to BuildsBundle. The source must have an ordinal
    // because it is unboxed with intValue(). A missing description stays missing, and
    // assembleDate is copied as it is.
    Entity result = BuildImpl.constructor(((Integer) PrimitiveAssociationSemantics.get(entity, "ordinal", Integer.class, null)).intValue(), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), DnqUtils.cast(bundle, "BuildsBundle"));
    PrimitiveAssociationSemantics.set(result, "description", (String) PrimitiveAssociationSemantics.get(entity, "description", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(result, "assembleDate", (Long) PrimitiveAssociationSemantics.get(entity, "assembleDate", null));
    return result;
  }

  public static Entity constructor(int ord, String name, Entity parent) {
    // Uses the instance that run() registered for "Build".
    return ((BuildImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ord, name, parent, __ENTITY_TYPE__);
  }
}
