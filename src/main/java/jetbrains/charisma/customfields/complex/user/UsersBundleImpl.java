/*
 * Persistent behaviour for a bundle of users. A bundle holds explicit "groups" and "individuals"
 * links. A before-flush trigger rebuilds a denormalized "aggregatedUsers" link and a
 * "containsAllUsersGroup" flag whenever either of those links changes. The read methods (getUsers,
 * getElementsCount, findUserByLogin, getSortedUsers) check the flag first: when it is set they
 * query every User, otherwise they read aggregatedUsers, which is only as current as the last
 * flush that touched groups or individuals. run() registers this instance for the "UsersBundle"
 * type, and the static constructor and getSortedUsers look that instance up, so run must have
 * happened before either is used.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UsersBundleImpl extends BundleImpl {
  /**
   * Entity type key used both to register this instance and to build new bundles in constructor().
   */
  private static String __ENTITY_TYPE__ = "UsersBundle";
  public static final String BUNDLE_PARAMETER_NAME = "userBundle";

  @Override
  public void run() {
    // Registration that constructor() and getSortedUsers depend on, since both fetch the instance
    // through DnqUtils.getPersistentClassInstance.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    Entity self = super._constructor(name, _entityType_);
    return self;
  }
  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Edits that leave groups and individuals untouched, such as a rename, skip the rebuild of
    // aggregatedUsers and the flag.
    if (EntityOperations.hasChanges(((TransientEntity) entity), "groups") || EntityOperations.hasChanges(((TransientEntity) entity), "individuals")) {
      {
        denormalizeUsers(entity);
      }
    }

  }
  @Override
  public Entity createCopy(String name, Entity entity) {
    final Entity copy = constructor(name);
    // The two disjunctions together form the symmetric difference of the source and copy group
    // sets, so the copy's groups are cleared and refilled only when the sets differ. Example:
    // source {A, B} and copy {A} leaves B in the first difference, so the copy is rebuilt to {A,
    // B}.
    if (!QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "groups"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(copy, "groups"))))) || !QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(copy, "groups"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "groups")))))) {
      DirectedAssociationSemantics.clearToMany(copy, "groups");
      Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "groups"))).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity t) {
          DirectedAssociationSemantics.createToMany(copy, "groups", t);
        }
      });

    }
    // Same difference check and rebuild, applied to the individual users.
    if (!QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "individuals"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(copy, "individuals"))))) || !QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(copy, "individuals"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "individuals")))))) {
      DirectedAssociationSemantics.clearToMany(copy, "individuals");
      Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "individuals"))).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity t) {
          DirectedAssociationSemantics.createToMany(copy, "individuals", t);
        }
      });

    }
    return copy;
  }
  public Iterable<Entity> getUsers(Entity entity) {
    // When the flag is set, every User is returned, and denormalizeUsers leaves aggregatedUsers
    // empty in that case.
    return (((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null))) ? QueryOperations.queryGetAll("User") : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "aggregatedUsers"));
  }
  public Iterable<Entity> getSortedUsers(boolean includeBanned, Entity entity) {
    // Reaches getUsers through the registered persistent instance rather than calling it on this
    // object directly.
    Iterable<Entity> users = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity);
    if (!(includeBanned)) {
      users = UserImpl.filterBanned(users, false);
    }
    // The current user goes first when the bundle covers everyone or contains them, and exclude
    // removes them from the sorted rest so they do not appear twice.
    if (((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null)) || QueryOperations.contains(users, CurrentUserResidence.getResident())) {
      Iterable<Entity> currentUser = QueryOperations.singleton(CurrentUserResidence.getResident());
      return QueryOperations.concat(currentUser, QueryOperations.query(QueryOperations.exclude(users, currentUser), "User", new SortByProperty(null, "fullName", true)));
    } else {
      return QueryOperations.query(users, "User", new SortByProperty(null, "fullName", true));
    }
  }
  @Override
  public boolean isEmpty(Entity entity) {
    // Only the explicit links are checked, so a bundle that holds one group with no users still
    // counts as non-empty.
    return QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "groups"))) && QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "individuals")));
  }
  @Override
  public long getElementsCount(Entity entity) {
    // Mirrors getUsers: counts all users when the flag is set, otherwise the size of the
    // denormalized link.
    return (((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null))) ? QueryOperations.getSize(QueryOperations.queryGetAll("User")) : AssociationSemantics.getToManySize(entity, "aggregatedUsers");
  }
  public void denormalizeUsers(final Entity entity) {
    // Cleared first so users removed from groups or individuals drop out, and so the link stays
    // empty when the flag ends up set.
    DirectedAssociationSemantics.clearToMany(entity, "aggregatedUsers");
    // A single group marked allUsersGroup is enough to set the flag and skip listing users one by
    // one.
    if (!QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "groups")), "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE)))) {
      PrimitiveAssociationSemantics.set(entity, "containsAllUsersGroup", true, Boolean.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "containsAllUsersGroup", false, Boolean.class);
      // Fills aggregatedUsers from the individual users together with the users reached through
      // the groups. Example: individuals {u1} and group users {u1, u2} give {u1, u2}.
      Sequence.fromIterable(QueryOperations.union(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "individuals")), QueryOperations.selectManyDistinct(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "groups")), "users"))).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity t) {
          DirectedAssociationSemantics.createToMany(entity, "aggregatedUsers", t);
        }
      });
    }
  }
  public Entity findUserByLogin(String login, Entity entity) {
    // With the flag set, the lookup goes through UserImpl.findUser across all users; otherwise it
    // takes the first aggregated user whose login matches.
    return (((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null))) ? UserImpl.findUser(login) : QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "aggregatedUsers")), "User", new PropertyEqual("login", login)));
  }
  @Override
  public void replaceWithCopy(Entity project, final Entity copy, Entity entity) {
    // Re-points only the given project's user custom fields that use this bundle, so other
    // projects keep the original bundle.
    Sequence.fromIterable(QueryOperations.query(null, "UserProjectCustomField", new And(new LinkEqual("project", project), new LinkEqual("bundle", entity)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "bundle", DnqUtils.cast(copy, "UsersBundle"));
      }
    });
  }
  @Override
  public void copyValuesFrom(Entity fromBundle, final Entity entity) {
    // Source bundles of other types are ignored, and links are added without clearing first, so
    // links the target already has remain.
    if (DnqUtils._instanceOf(fromBundle, "UsersBundle")) {
      Entity userBundle = DnqUtils.cast(fromBundle, "UsersBundle");
      Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(userBundle, "groups"))).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity t) {
          DirectedAssociationSemantics.createToMany(entity, "groups", t);
        }
      });
      Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userBundle, "individuals"))).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity t) {
          DirectedAssociationSemantics.createToMany(entity, "individuals", t);
        }
      });
    }
  }
  @Override
  public String getEditor(Entity entity) {
    return "UserBundleContent";
  }
  @Override
  public Iterable<Entity> getUsages(Entity entity) {
    // Projects that have a user custom field bound to this bundle, each listed once.
    return QueryOperations.selectDistinct(QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", entity)), "project");
  }
  @Override
  public Iterable<Entity> getDefaultsUsages(Entity entity) {
    return QueryOperations.query(null, "UserCustomFieldDefaults", new LinkEqual("bundle", entity));
  }
  @Override
  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    // Static factory that depends on run() having registered the instance.
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> getProjectCustomFieldsUsingValue(Entity forEntity) {
    Iterable<Entity> customFields = new StaticTypedIterableDecorator("UserProjectCustomField", EntityIterableBase.EMPTY);
    // Matches bundles that cover every user or whose aggregatedUsers contains the entity, and
    // unions their custom fields. Starting from an empty typed iterable means no matching bundle
    // yields an empty result.
    for (Entity bundle : Sequence.fromIterable(QueryOperations.query(null, "UsersBundle", new Or(new PropertyEqual("containsAllUsersGroup", Boolean.TRUE), new LinkEqual("aggregatedUsers", forEntity))))) {
      customFields = QueryOperations.union(customFields, QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", bundle)));
    }
    return customFields;
  }
}
