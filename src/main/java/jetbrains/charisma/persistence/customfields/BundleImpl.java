/*
 * Base persistent class for the "Bundle" entity type. run registers this instance under that type
 * name, and the static constructor fetches the registered instance to create an entity with its
 * name set. Most operations are stubs: they reject a null entity with NullPointerException and
 * otherwise throw UnsupportedOperationException, so they work only where the registered instance
 * overrides them. Access checking is the one real rule here: a bundle is accessible when every
 * project returned by getUsages is accessible to the user.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleImpl<F extends Entity> extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "Bundle";

  public BundleImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity b = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(b, "name", name, String.class);
    return b;
  }

  public Iterable<Entity> getUsages(Entity this_bundle) {
    // The null check runs first, so a null entity is reported as NullPointerException rather than
    // UnsupportedOperationException. The same pattern repeats in the other stub methods.
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getDefaultsUsages(Entity this_bundle) {
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isAccessible(Entity operation, final Entity this_bundle) {
    // Resolves the persistent class instance for the bundle entity instead of using this, so the
    // three-argument check that runs is the one on that instance. The user is taken from
    // CurrentUserResidence.
    final BundleImpl bundle = (BundleImpl) DnqUtils.getPersistentClassInstance(this_bundle, "Bundle");
    return bundle.isAccessible(CurrentUserResidence.getResident(), operation, this_bundle);
  }

  /**
   * Returns true when no usage project fails the check. A bundle with no usages is therefore
   * accessible, and one inaccessible project makes the whole bundle inaccessible. getUsages must
   * be overridden, or this throws.
   */
  public boolean isAccessible(final Entity user, final Entity operation, final Entity this_bundle) {
    // accessible only if every project using the bundle is accessible
    return QueryOperations.isEmpty(Sequence.<Entity>fromIterable(getUsages(this_bundle)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        ProjectImpl project = (ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project");
        return !project.isAccessible(user, operation, it);
      }
    }));
  }

  public boolean isEmpty(Entity this_bundle) {
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public long getElementsCount(Entity this_bundle) {
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Entity createCopy(String name, Entity this_bundle) {
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void replaceWithCopy(Entity project, Entity bundleCopy, Entity this_bundle) {
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void copyValuesFrom(Entity fromBundle, Entity this_bundle) {
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getBundleParameterName(Entity this_bundle) {
    if (EntityOperations.equals(this_bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Returns null at this level; no editor is defined here.
   */
  public String getEditor(final Entity this_bundle) {
    return null;
  }

  /**
   * Relies on run having registered an instance under "Bundle", because the lookup passes no
   * entity. The created entity gets the type held in __ENTITY_TYPE__.
   */
  public static Entity constructor(String name) {
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(null, "Bundle"))._constructor(name, __ENTITY_TYPE__);
  }

}
