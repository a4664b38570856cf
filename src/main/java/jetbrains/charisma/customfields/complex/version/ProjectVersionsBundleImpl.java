/*
 * Persistent class for ProjectVersionsBundle entities, registered by run and created through the
 * static constructor. It lists a bundle's versions in several forms: all versions by ordinal,
 * unreleased only, released only, and the two concatenations of those lists. It also copies whole
 * bundles and appends new versions. The released and unreleased lists both leave out archived
 * versions, so unlike getSorted the concatenations do not cover the whole bundle.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectVersionsBundleImpl extends FieldBundleImpl {

  private static String __ENTITY_TYPE__ = "ProjectVersionsBundle";

  public static final String BUNDLE_PARAMETER_NAME = "versionBundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String entityType) {
    Entity __instance__ = super._constructor(name, entityType);
    return __instance__;
  }

  public Iterable<Entity> getSorted(Entity entity) {
    // Every element, archived ones included, sorted by ordinal with the ascending flag set.
    return QueryOperations.query(getElements(entity), "ProjectVersion", new SortByProperty(null, "ordinal", true));
  }

  public Iterable<Entity> getUnreleasedVersionsNatural(Entity entity) {
    // Keeps versions that are neither archived nor released (an unset flag counts as not set),
    // then sorts them by ordinal with the flag true.
    return QueryOperations.query(QueryOperations.query(getElements(entity), "ProjectVersion", new UnaryNot(new Or(new PropertyEqual("archived", true), new PropertyEqual("released", true)))), "ProjectVersion", new SortByProperty(null, "ordinal", true));

  }

  public Iterable<Entity> getReleasedVersionsNatural(Entity entity) {
    // Released, non-archived versions, sorted with the flag false, the opposite direction to the
    // unreleased list. For example, released ordinals 1, 2 and 3 come out as 3, 2, 1.
    return QueryOperations.query(QueryOperations.query(getElements(entity), "ProjectVersion", new And(new PropertyEqual("released", true), new UnaryNot(new PropertyEqual("archived", true)))), "ProjectVersion", new SortByProperty(null, "ordinal", false));
  }

  public Iterable<Entity> getUnreleasedThenReleased(Entity entity) {
    // Each part is filtered and sorted on its own, and the two results are joined.
    return QueryOperations.concat(getUnreleasedVersionsNatural(entity), getReleasedVersionsNatural(entity));
  }

  public Iterable<Entity> getReleasedThenUnreleased(Entity entity) {
    return QueryOperations.concat(getReleasedVersionsNatural(entity), getUnreleasedVersionsNatural(entity));
  }

  public Entity createCopy(String bundleName, Entity source) {
    // Creates the new bundle first so that each copied version can be attached to it. Each copy
    // keeps its source's ordinal, description, date and flags.
    Entity copy = ProjectVersionsBundleImpl.constructor(bundleName);
    for (Entity version : Sequence.fromIterable(getElements(source))) {
      ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(version, "ProjectVersion")).createCopy(copy, version);
    }
    return copy;
  }

  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  public Entity createElement(String name, Entity entity) {
    // Places the new version after the current highest ordinal: with ordinals 0 to 4 taken, the
    // new version gets 5.
    return ProjectVersionImpl.constructor(getHighestOrdinal(entity) + 1, name, entity);
  }

  public String getEditor(Entity entity) {
    return "VersionsBundleContent";
  }

  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
}
