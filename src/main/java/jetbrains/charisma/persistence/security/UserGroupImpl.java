/*
 * Implements the behaviour of "UserGroup" entities: creating them, refusing to delete the
 * all-users group, license checks before flush, queries over members, roles and the group tree,
 * and bulk operations that move users and references between groups. Groups form a tree through
 * the "parent" and "children" links. Roles and projects are gathered upward along it, and users
 * and descendants downward. run() registers this instance under the entity type name, and the
 * static constructor and lookup helpers rely on that registration to find it. Writes such as copy,
 * subtract and merge change the current transient session, and executeBeforeFlushTrigger checks
 * them before they are flushed.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.UserFieldService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used both to register this instance in run() and to look it up in the static
   * constructors, where it is also passed down as the type of the new entity.
   */
  private static String __ENTITY_TYPE__ = "UserGroup";
  public static final int ICON_MAX_WIDTH = 16;
  public static final int ICON_MAX_HEIGHT = 16;

  /**
   * Registers this object as the persistent class for "UserGroup". Every
   * DnqUtils.getPersistentClassInstance(..., "UserGroup") cast in this class expects this
   * registration to have happened.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Full constructor that the shorter overloads end in. Unless doNotCallGetRoot is set, the new
   * group is attached to the "userGroupRoot" bean through its "roots" aggregation. Name and flag
   * are stored before logging, so the log line reads the stored name.
   */
  protected Entity _constructor(String name, boolean allUsersGroup, boolean doNotCallGetRoot, String _entityType_) {
    Entity uGroup = super._constructor(_entityType_);
    if (!(doNotCallGetRoot)) {
      AggregationAssociationSemantics.setManyToOne((Entity) ServiceLocator.getBean("userGroupRoot"), "roots", "root", uGroup);
    }
    PrimitiveAssociationSemantics.set(uGroup, "name", name, String.class);
    PrimitiveAssociationSemantics.set(uGroup, "allUsersGroup", allUsersGroup, Boolean.class);
    SecurityLog.info((allUsersGroup ? "all users group " : "group ") + ((String) PrimitiveAssociationSemantics.get(uGroup, "name", String.class, "All Users")) + " created");
    return uGroup;
  }

  /**
   * Always passes doNotCallGetRoot as false, so groups made through this overload and the shorter
   * ones are always attached to the root bean.
   */
  protected Entity _constructor(String name, boolean allUsersGroup, String _entityType_) {
    Entity uGroup = _constructor(name, allUsersGroup, false, _entityType_);
    return uGroup;
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity uGroup = _constructor(name, false, _entityType_);
    return uGroup;
  }

  /**
   * A group created with no arguments is named "New Users Group" and is an ordinary group, not the
   * all-users group.
   */
  protected Entity _constructor(String _entityType_) {
    Entity uGroup = _constructor("New Users Group", false, _entityType_);
    return uGroup;
  }

  @Override
  public void destructor(Entity uGroup) {
    if (((boolean) PrimitiveAssociationSemantics.get(uGroup, "allUsersGroup", Boolean.class, null))) {
      throw (EntityOperations.isRemoved(uGroup) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't delete \"All Users\" group")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't delete \"All Users\" group", (TransientEntity) uGroup)));
    }
    String description = (String) PrimitiveAssociationSemantics.get(uGroup, "description", String.class, null);
    // Example: a group named "Devs" with description "Backend" logs "group Devs (Backend)
    // deleted", and without a description it logs "group Devs deleted".
    SecurityLog.info("group " + ((String) PrimitiveAssociationSemantics.get(uGroup, "name", String.class, "All Users")) + (description == null ? " deleted" : " (" + description + ") deleted"));
    // The parent destructor runs last, so the name and description above are read before the
    // entity is deleted.
    super.destructor(uGroup);
  }

  /**
   * Runs before the session is flushed. New groups are skipped, and so are ordinary groups without
   * users, because role changes there affect no user.
   */
  public void executeBeforeFlushTrigger(final Entity userGroup) {
    super.executeBeforeFlushTrigger(userGroup);
    if (EntityOperations.isNew(userGroup)) {
      return;
    }
    // Continues only for the all-users group or a group with at least one member in the users
    // link.
    if (!(((boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null)) || (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userGroup, "users"))))))) {
      return;
    }
    // The license check runs only when the set of group roles changed in this session.
    if (EntityOperations.hasChanges((TransientEntity) userGroup, "groupRoles")) {
      ((UserGroupImpl) DnqUtils.getPersistentClassInstance(userGroup, "UserGroup")).checkLicense(userGroup);
    }
    // The guest user's permissions are rechecked after any change that passes the checks above.
    // Nothing is checked when no guest exists.
    Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
    if (!(EntityOperations.equals(guest, null))) {
      PermittedGroupUtil.checkLicenseForPermissions(guest);
    }
  }

  /**
   * Compares the group's roles before and after the pending changes and updates the users'
   * "reporter" flags to match. It throws if too many former reporters would need licensed seats.
   */
  public void checkLicense(final Entity userGroup) {
    // Reads the group roles as they were before the current changes in a separate session
    TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
    if (superSession != null) {
      // Suspending the caller's session lets the new session read the committed roles without this
      // session's uncommitted role changes.
      TransientStoreUtil.suspend(superSession);
    }
    boolean warReportersGroup;
    try {
      TransientStoreSession session = DnqUtils.beginTransientSession("checkLicense_0", false);
      try {
        warReportersGroup = IsReporterUtil.isReportersUserRoles(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(userGroup, "groupRoles")));
      } catch (Throwable ex) {
        TransientStoreUtil.abort(ex, session);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(session);
      }
    } finally {
      // The caller's session is resumed before the rest of the method, so the code below sees the
      // pending changes again.
      if (superSession != null) {
        DnqUtils.resumeTransientSession(superSession);
      }
    }
    // Case where the roles before the change counted as reporter roles, judged by
    // isReportersUserRoles.
    if (warReportersGroup) {
      // Only when the newly added roles do not count as reporter roles do this group's reporters
      // lose the flag and need seats.
      if (!(IsReporterUtil.isReportersUserRoles(AssociationSemantics.getAddedLinks((TransientEntity) userGroup, "groupRoles")))) {
        // Example: with 5 available users and 7 non-banned reporters in the group, the counter
        // reaches 7. Since 7 > 5, the exception below is thrown after the flags have been cleared
        // in the session.
        int availableUsersCount = UserImpl.getAvailableUsersCount();
        int notBannedFormerReportersCount = 0;
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReportersWithoutBanned(getUsers(userGroup), true))) {
          notBannedFormerReportersCount++;
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        // Reporters that filterBanned(..., true) returns also lose the flag but are not counted
        // against the available users.
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(UserImpl.filterBanned(getUsers(userGroup), true), true))) {
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        if (notBannedFormerReportersCount > availableUsersCount) {
          throw (EntityOperations.isRemoved(userGroup) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't change group roles due to license restrictions")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't change group roles due to license restrictions", (TransientEntity) userGroup)));
        }
      }
    } else if (IsReporterUtil.isReportersUserRoles(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(userGroup, "groupRoles")))) {
      for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(((UserGroupImpl) DnqUtils.getPersistentClassInstance(userGroup, "UserGroup")).getUsers(userGroup), false))) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).recountReporterProperty(user);
      }
    }
  }

  /**
   * Own roles of the group joined with those of every ancestor, found by recursing through
   * "parent". Example: for C with parent B and grandparent A, the result is the roles of C, B and
   * A. The recursion ends only when the parent chain ends.
   */
  public Iterable<Entity> getUserRoles(final Entity group) {
    return EntityOperations.equals(AssociationSemantics.getToOne(group, "parent"), null) ? new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(group, "groupRoles")) : QueryOperations.union(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(group, "groupRoles")), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(group, "parent"), "UserGroup")).getUserRoles(AssociationSemantics.getToOne(group, "parent")));
  }

  /**
   * A null or empty searchQuery gives the same result as getUsers(group). Otherwise it runs a text
   * search over all User entities for the all-users group, or over the group's own users link for
   * other groups.
   */
  public Iterable<Entity> getUsers(String searchQuery, final Entity userGroup) {
    return searchQuery == null || "".equals(searchQuery) ? (Boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null) ? QueryOperations.queryGetAll("User") : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userGroup, "users")) : ((boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null)) ? (Iterable<Entity>) TextIndexOperations.search("User", searchQuery) : (Iterable<Entity>) TextIndexOperations.search(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userGroup, "users")), searchQuery);
  }

  /**
   * The all-users group has no explicit membership: every User entity is returned. Other groups
   * return their "users" link.
   */
  public Iterable<Entity> getUsers(final Entity userGroup) {
    return (Boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null) ? QueryOperations.queryGetAll("User") : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userGroup, "users"));
  }

  /**
   * Users linked to the group in the current session and not yet flushed.
   */
  public Iterable<Entity> getAdded(final Entity group) {
    return AssociationSemantics.getAddedLinks((TransientEntity) group, "users");
  }

  /**
   * Users unlinked from the group in the current session and not yet flushed.
   */
  public Iterable<Entity> getRemoved(final Entity group) {
    return AssociationSemantics.getRemovedLinks((TransientEntity) group, "users");
  }

  /**
   * Unions this group's users with the result of the same call on each child, so the whole subtree
   * is covered.
   */
  public Iterable<Entity> getUsersIncludingChildrenGroups(final Entity group) {
    Iterable<Entity> result = getUsers(group);
    for (Entity child : new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(group, "children"))) {
      result = QueryOperations.union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(child, "UserGroup")).getUsersIncludingChildrenGroups(child));
    }
    return result;
  }

  /**
   * Counts the subtree result of getUsersIncludingChildrenGroups, not just the direct members.
   */
  public long getUsersCount(final Entity group) {
    return QueryOperations.getSize(getUsersIncludingChildrenGroups(group));
  }

  /**
   * Offers every group except this one and its descendants. Choosing a parent from this list
   * cannot make the parent chain loop back to the group, which getUserRoles and getAncestors
   * depend on.
   */
  public Iterable<Entity> getPossibleParents(final Entity group) {
    return QueryOperations.exclude(QueryOperations.exclude(QueryOperations.queryGetAll("UserGroup"), getDescendants(group)), QueryOperations.singleton(group));
  }

  /**
   * Children unioned with each child's descendants, found recursively. A leaf group returns an
   * empty result.
   */
  public Iterable<Entity> getDescendants(final Entity group) {
    Iterable<Entity> res = new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(group, "children"));
    for (Entity child : new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(group, "children"))) {
      res = QueryOperations.union(res, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(child, "UserGroup")).getDescendants(child));
    }
    return res;
  }

  /**
   * Empty for a group without a parent. Otherwise the parent's ancestors unioned with the parent
   * itself.
   */
  public Iterable<Entity> getAncestors(final Entity userGroup) {
    return EntityOperations.equals(AssociationSemantics.getToOne(userGroup, "parent"), null) ? new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY) : QueryOperations.union(((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userGroup, "parent"), "UserGroup")).getAncestors(AssociationSemantics.getToOne(userGroup, "parent")), QueryOperations.singleton(AssociationSemantics.getToOne(userGroup, "parent")));
  }

  /**
   * For ordinary groups, this defers to the current user's generic "UserGroup" permission check
   * for the operation.
   */
  public boolean isAccessible(final Entity operation, final Entity userGroup) {
    if ((Boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null)) {
      // Since && binds tighter than ||, this reads as (READ_USER permission and READ) or (UPDATE
      // and UPDATE_USERGROUP permission). Any other operation on the all-users group, such as
      // delete, returns false.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER.get(), CurrentUserResidence.getResident()) && EntityOperations.equals(operation, OperationImpl.READ.get()) || EntityOperations.equals(operation, OperationImpl.UPDATE.get()) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_USERGROUP.get(), CurrentUserResidence.getResident())) {
        return true;
      }
      return false;
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("UserGroup", operation, CurrentUserResidence.getResident());
  }

  public boolean hasUserChanges(final Entity group) {
    return EntityOperations.hasChanges((TransientEntity) group, "users");
  }

  /**
   * Scores how closely entity i's "project" matches the projects reachable through the group's
   * roles, parents included. It returns 0 for a null i or a project not covered, 100 when that
   * project is the only one covered, and 50 when it is one of several.
   */
  public int getRelevance(final Entity i, final Entity group) {
    if (EntityOperations.equals(i, null)) {
      return 0;
    }
    final Entity p = AssociationSemantics.getToOne(i, "project");
    final Iterable<Entity> projects = getProjects(group);
    if (QueryOperations.contains(projects, p)) {
      if (QueryOperations.getSize(projects) > 1) {
        return 50;
      }
      return 100;
    } else {
      return 0;
    }
  }

  /**
   * Distinct projects over every role from getUserRoles, inherited ones included.
   */
  private Iterable<Entity> getProjects(Entity group) {
    return QueryOperations.selectManyDistinct(getUserRoles(group), "projects");
  }

  /**
   * Adds every user of ug to g. When ug is the all-users group, getUsers makes that every User
   * entity. Copying a group into itself is rejected.
   */
  public void copyUsersFrom(final Entity ug, final Entity g) {
    if (EntityOperations.equals(ug, g)) {
      throw (EntityOperations.isRemoved(g) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't copy users into itself.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't copy users into itself.", (TransientEntity) g)));
    }
    Sequence.fromIterable(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUsers(ug)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity user) {
        UndirectedAssociationSemantics.createManyToMany(g, "users", "groups", user);
      }
    });
  }

  /**
   * Removes every user of ug from g, leaving ug unchanged. Subtracting a group from itself is
   * rejected.
   */
  public void subtract(final Entity ug, final Entity g) {
    if (EntityOperations.equals(ug, g)) {
      throw (EntityOperations.isRemoved(g) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't subtract users from itself.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't subtract users from itself.", (TransientEntity) g)));
    }
    Sequence.fromIterable(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUsers(ug)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity user) {
        UndirectedAssociationSemantics.removeManyToMany(g, "users", "groups", user);
      }
    });
  }

  /**
   * Folds group ug into g, then deletes ug. Rejecting the all-users group here keeps the call from
   * reaching the destructor, which would refuse to delete it anyway.
   */
  public void merge(final Entity ug, final Entity g) {
    if (EntityOperations.equals(ug, g)) {
      throw (EntityOperations.isRemoved(g) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't merge with itself.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't merge with itself.", (TransientEntity) g)));
    }
    if (((boolean) PrimitiveAssociationSemantics.get(ug, "allUsersGroup", Boolean.class, null))) {
      throw (EntityOperations.isRemoved(g) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't merge with All Users group.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't merge with All Users group.", (TransientEntity) g)));
    }
    ((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).copyUsersFrom(ug, g);
    // g keeps its own icon and takes ug's icon only when it has none.
    if (EntityOperations.equals(AssociationSemantics.getToOne(g, "icon"), null)) {
      DirectedAssociationSemantics.setToOne(g, "icon", AssociationSemantics.getToOne(ug, "icon"));
    }
    // Roles, sharing settings, comments, issues and attachments that point at ug are repointed to
    // g before ug is removed, so none of them is left referring to a deleted group.
    Sequence.fromIterable(QueryOperations.query(null, "UserRole", new LinkEqual("userGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        AggregationAssociationSemantics.setManyToOne(g, "groupRoles", "userGroup", it);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "SharingSetting", new LinkEqual("userGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "userGroup", g);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "BaseComment", new LinkEqual("permittedGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "permittedGroup", g);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("permittedGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.setManyToOne(g, "securedIssues", "permittedGroup", it);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "IssueAttachment", new LinkEqual("permittedGroup", ug))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "permittedGroup", g);
      }
    });
    // User fields are processed while ug still exists, just before it is removed.
    UserFieldService.processUserFieldsBeforeGroupMerge(g, ug);
    EntityOperations.remove(ug);
  }

  /**
   * Sends the message to the members in the users link only. Unlike getUsers, this does not widen
   * the all-users group to every User entity.
   */
  public void notifyAllUsers(final String subject, final String body, final Entity userGroup) {
    Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userGroup, "users"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).notify(subject, body, it);
      }
    });
  }

  /**
   * Static entry points fetch the instance registered by run() and call the matching protected
   * constructor with this class's entity type.
   */
  public static Entity constructor(String name, boolean allUsersGroup, boolean doNotCallGetRoot) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, allUsersGroup, doNotCallGetRoot, __ENTITY_TYPE__);
  }

  public static Entity constructor(String name, boolean allUsersGroup) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, allUsersGroup, __ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * The all-users group is taken from a bean, not found by a query.
   */
  public static Entity getAllUsersGroup() {
    return (Entity) ServiceLocator.getBean("allUsersGroup");
  }

  /**
   * Returns the first group whose name equals the given one exactly.
   */
  public static Entity findUserGroup(final String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", name)));
  }

  public static Iterable<Entity> getGroupsSortedByName() {
    return QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
  }

  /**
   * Assignee groups of the project, sorted by name, come first, followed by the current user's
   * groups without the all-users group, also sorted by name. A group found in both lists is kept
   * only once.
   */
  public static Iterable<Entity> getSortedGroupsForVisibility(Entity project) {
    return QueryOperations.distinct(QueryOperations.concat(QueryOperations.query(IssueAssigneeService.getAssigneeGroups(project), "UserGroup", new SortByProperty(null, "name", true)), QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroupsExcludingAllUsersGroup(CurrentUserResidence.getResident()), "UserGroup", new SortByProperty(null, "name", true))));
  }

  /**
   * Same ordering as the project overload, with assignee groups gathered from every selected
   * project of the context. A null context yields an empty result.
   */
  public static Iterable<Entity> getSortedGroupsForVisibility(final Context context) {
    if (context == null) {
      return new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY);
    }

    Iterable<Entity> assigneeGroups = new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY);
    // Each selected project's assignee groups are appended to the ones before, so a group can
    // appear more than once here.
    for (Entity project : SetSequence.fromSet(context.getSelectedProjects())) {
      if (assigneeGroups == null) {
        assigneeGroups = IssueAssigneeService.getAssigneeGroups(project);
      } else {
        assigneeGroups = QueryOperations.concat(assigneeGroups, IssueAssigneeService.getAssigneeGroups(project));
      }
    }
    // Sorts the combined assignee groups by name as one list, not project by project.
    Iterable<Entity> res = QueryOperations.query(assigneeGroups, "UserGroup", new SortByProperty(null, "name", true));
    res = QueryOperations.concat(res, QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroupsExcludingAllUsersGroup(CurrentUserResidence.getResident()), "UserGroup", new SortByProperty(null, "name", true)));
    // Removes the repeats caused by groups shared between projects or also found among the current
    // user's groups.
    return Sequence.fromIterable(res).distinct();
  }
}
