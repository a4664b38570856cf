/*
 * Defines the "EnumFieldsBundle" entity, the container that owns enum values. It registers itself
 * under that type in run, lists its values ordered by ordinal and adds new values after the
 * highest ordinal. It copies a whole bundle value by value through the registered EnumField
 * instance. For the shared bundle UI it reports the bundle parameter name "enum" and the editor
 * "EnumContent".
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumFieldsBundleImpl extends FieldBundleImpl {

  private static String __ENTITY_TYPE__ = "EnumFieldsBundle";
  public static final String BUNDLE_PARAMETER_NAME = "enum";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  public Iterable<Entity> getSorted(Entity _this) {
    // Values are ordered by each EnumField's ordinal property, so values added by createElement
    // come after older ones.
    return QueryOperations.query(getElements(_this), "EnumField", new SortByProperty(null, "ordinal", true));
  }

  @Override
  public Entity createElement(String name, Entity _this) {
    // A new value takes the highest ordinal plus one; with a highest ordinal of 4 it gets 5 and
    // sorts last.
    return EnumFieldImpl.constructor(getHighestOrdinal(_this) + 1, name, _this);
  }

  @Override
  public Entity createCopy(String _bundleName, Entity source) {
    // The target bundle is created first so that every copied value can be attached to it; each
    // value keeps its ordinal, name, description and colorIndex.
    final Entity bundleCopy = EnumFieldsBundleImpl.constructor(_bundleName);
    for (final Entity value : Sequence.fromIterable(getElements(source))) {
      ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(value, "EnumField")).createCopy(bundleCopy, value);
    }
    return bundleCopy;
  }

  @Override
  public String getBundleParameterName(Entity _this) {
    return BUNDLE_PARAMETER_NAME;
  }

  @Override
  public String getEditor(Entity _this) {
    return "EnumContent";
  }


  @Override
  protected Entity _constructor(String name, String _entityType_) {
    Entity _this_ = super._constructor(name, _entityType_);
    return _this_;
  }


  @Override
  public Iterable<Entity> getElements(Entity bundle) {
    return super.getElements(bundle);
  }


  public static Entity constructor(String name) {
    return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

}
