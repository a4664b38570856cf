/*
 * Persistent behaviour for "BuildsBundle" entities, an ordered bundle of build entities. run()
 * registers this instance under the entity type, and the static constructor and the copy logic
 * look the behaviour up through DnqUtils again. New builds get the next ordinal after the highest
 * one, and getSorted returns the builds ordered by that ordinal. Copying a bundle creates a new
 * bundle and copies each build into it.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BuildsBundleImpl extends FieldBundleImpl {
  /**
   * Entity type name used both to register this behaviour and to create new bundles; it must match
   * the type queried elsewhere as "BuildsBundle".
   */
  private static String __ENTITY_TYPE__ = "BuildsBundle";

  public static final String BUNDLE_PARAMETER_NAME = "buildBundle";

  @Override
  public void run() {
    // Must run before constructor(name) is called, since that method finds the behaviour through
    // this registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);
    return entity;
  }

  @Override
  public Iterable<Entity> getSorted(Entity entity) {
    // Orders the builds by their "ordinal" property, so builds created through createElement keep
    // their creation order.
    return QueryOperations.query(getElements(entity), "Build", new SortByProperty(null, "ordinal", true));
  }

  @Override
  public Entity createCopy(String name, Entity entity) {
    final Entity bundleCopy = constructor(name);
    for (final Entity child : Sequence.fromIterable(getElements(entity))) {
      // Each child is copied through its own Build behaviour with the new bundle as owner, then
      // attached through the "children"/"bundle" association pair.
      final Entity build = ((BuildImpl) DnqUtils.getPersistentClassInstance(child, "Build")).createCopy(bundleCopy, child);
      AggregationAssociationSemantics.createOneToMany(bundleCopy, "children", "bundle", build);
    }
    return bundleCopy;
  }

  @Override
  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  @Override
  public Entity createElement(String name, Entity entity) {
    // The new build's ordinal is one past the current highest: with builds at ordinals 1, 2 and 4,
    // the new one gets 5.
    return BuildImpl.constructor(getHighestOrdinal(entity) + 1, name, entity);
  }

  @Override
  public String getEditor(Entity entity) {
    return "BuildsBundleContent";
  }

  @Override
  public String getBundleParameterName(Entity entity) {
    return BuildsBundleImpl.BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    // Looks the registered behaviour up with a null entity, because no entity exists yet, and
    // creates the entity with the fixed type.
    return ((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

}
