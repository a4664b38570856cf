/*
 * Implements the persistent behaviour of the "OwnedFieldBundle" entity type, a named bundle whose
 * elements are "OwnedField" entities. run registers this instance with DnqUtils under the type
 * name, and the static constructor later looks that instance up to build entities, so run must
 * have happened before constructor is called. Copying creates a new bundle and has each element
 * copy itself into it through its own OwnedField implementation, and new elements are numbered
 * after the bundle's current highest ordinal.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OwnedFieldBundleImpl extends FieldBundleImpl {

  private static String __ENTITY_TYPE__ = "OwnedFieldBundle";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance( __ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity;
    entity = super._constructor(name, _entityType_);
    return entity;
  }

  @Override
  public Entity createCopy(String name, Entity entity) {
    Entity bundleCopy = constructor(name);
    {
      // Each source element is resolved to its registered OwnedFieldImpl and copied with
      // bundleCopy as its bundle, so name, ordinal and owner are carried over while the source
      // bundle keeps its own elements.
      for (jetbrains.exodus.database.Entity field : Sequence.fromIterable((getElements(entity)))) {
        (((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(field, "OwnedField"))).createCopy(bundleCopy, field);
      }
    }
    return bundleCopy;
  }

  @Override
  public Iterable<Entity> getSorted(Entity entity) {
    final Iterable<Entity> fields = getElements(entity);
    // Sorting uses the "name" property in ascending order, so the ordinals of the elements play no
    // part in this order.
    return QueryOperations.query(fields, "OwnedField", new SortByProperty(null, "name", true));
  }

  @Override
  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  @Override
  public Entity createElement(String name, Entity entity) {
    // The new field takes the next free ordinal: with a highest ordinal of 4 in the bundle, it
    // gets 5.
    return OwnedFieldImpl.constructor(entity, name, getHighestOrdinal(entity) + 1);
  }

  @Override
  public String getEditor(Entity entity) {
    return "OwnedFieldsBundleContent";
  }

  @Override
  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    return ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
  public static final String BUNDLE_PARAMETER_NAME = "ownedFieldBundle";
}
