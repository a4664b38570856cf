/*
 * Persistent class for StatesBundle entities. run registers this instance, and the static
 * constructor creates bundles through it. createCopy builds a new bundle under the given name and
 * copies each state into it with StateImpl.createCopy, linking each copy through the
 * children/bundle aggregation. A new element is added after the highest ordinal. The editor and
 * request parameter names are "StatesBundleContent" and "stateBundle".
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for "StatesBundle" entities: a named, ordered set of states.
 */
public class StatesBundleImpl extends FieldBundleImpl {
  private static String __ENTITY_TYPE__ = "StatesBundle";
  public static final String BUNDLE_PARAMETER_NAME = "stateBundle";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    return super._constructor(name, _entityType_);
  }

  /**
   * States by ordinal.
   */
  @Override
  public Iterable<Entity> getSorted(Entity entity) {
    // Ascending by ordinal, so lower ordinals come first.
    return QueryOperations.query(getElements(entity), "State", new SortByProperty(null, "ordinal", true));
  }

  @Override
  public Entity createCopy(String name, Entity entity) {
    Entity bundleCopy = constructor(name);
    // The iteration order does not matter here, because each copy keeps its source's ordinal.
    for (Entity child : (Iterable<Entity>) getElements(entity)) {
      Entity state = ((StateImpl) DnqUtils.getPersistentClassInstance(child, "State")).createCopy(bundleCopy, child);
      // Links the copied state both as a child of the new bundle and back to it as its bundle.
      AggregationAssociationSemantics.createOneToMany(bundleCopy, "children", "bundle", state);
    }
    return bundleCopy;
  }

  /**
   * A new state goes last.
   */
  @Override
  public Entity createElement(String name, Entity entity) {
    // Example: if the highest ordinal in the bundle is 4, the new state gets 5.
    return StateImpl.constructor(entity, name, getHighestOrdinal(entity) + 1);
  }

  @Override
  public String getEditor(Entity entity) {
    return "StatesBundleContent";
  }

  @Override
  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    return ((StatesBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
}
