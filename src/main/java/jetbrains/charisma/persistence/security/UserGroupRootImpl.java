/*
 * Defines the persistent "UserGroupRoot" entity type. Creating a root also creates a user group,
 * named "All Users" with two true flags, and attaches it under the new root through the
 * "roots"/"root" aggregation. The static helpers fetch the root from the Spring service locator,
 * or query "UserGroup" entities and keep only those that pass a READ access check on the group's
 * own persistent class.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupRootImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserGroupRoot";

  public void run() {
    // Registers this instance under the entity type name, so the static constructor() can find it;
    // constructor() depends on this having run first.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    {
      Entity ug = UserGroupImpl.constructor("All Users", true, true);
      AggregationAssociationSemantics.setManyToOne(entity, "roots", "root", ug);
    }
    return entity;
  }

  public static Entity constructor() {
    // Looks up the instance that run() registered and builds a new entity through it, which also
    // creates the attached group.
    return ((UserGroupRootImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getRoot() {
    return (Entity) ServiceLocator.getBean("userGroupRoot");
  }

  public static Iterable<Entity> getRootGroups() {
    // A null "parent" link selects top-level groups only; each one is then kept only if READ
    // access is granted.
    return Sequence.fromIterable(QueryOperations.query(null, "UserGroup", new LinkEqual("parent", null))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).isAccessible(OperationImpl.READ.get(), it);
      }
    });
  }

  public static Iterable<Entity> getAllGroups() {
    // Not limited to top-level groups: every group whose "allUsersGroup" property is not true,
    // filtered by the same READ check.
    return Sequence.fromIterable(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true)))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).isAccessible(OperationImpl.READ.get(), it);
      }
    });
  }

  public static Entity getAllUsersGroup() {
    return QueryOperations.getFirst(getAllUsersGroupSequence());
  }

  public static Iterable<Entity> getAllUsersGroupSequence() {
    // Wraps UserGroupImpl's all-users group in a one-element query, and getAllUsersGroup takes it
    // back out with getFirst.
    return QueryOperations.singleton(UserGroupImpl.getAllUsersGroup());
  }
}
