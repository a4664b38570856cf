/*
 * Answers a user's permission, role, group and custom-field questions from a precomputed
 * UserPermissionsCacheData snapshot, found by the user's local id. When the snapshot has no entry
 * for the user, each query falls back to walking associations or querying the database directly.
 * invalidate() replaces the whole snapshot with a freshly computed one. data starts null, so
 * invalidate() must run before any query method.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.GenericSort;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

public class UserPermissionsCache implements DisposableBean {
  protected static Log log = LogFactory.getLog(UserPermissionsCache.class);
  /**
   * Current snapshot. It is only ever replaced whole, never edited in place.
   */
  private UserPermissionsCacheData data;

  UserPermissionsCache() {

  }

  public Map<Entity, List<Entity>> getPermissionToProject(Entity user) {
    PermissionData permissionData = getPermissionData(user);

    // not cached by user key: look for cached data with the same roles and groups
    if (permissionData == null) {
      String handle = PermissionData.createHandle(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(user, "userRoles")), new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(user, "groups")));
      permissionData = data.permissions.get(handle);
      if (permissionData == null) {
        if (log.isWarnEnabled()) {
          log.warn("Unknown permissions data for user: " + user);
        }
        // Last resort: computes the map from the database on every call, and nothing is stored
        // back into the snapshot.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermissionToProjectSafe(false, user);
      }
    }
    // Maps each permission entity to the list of projects it applies to. Elsewhere that list is
    // passed to interpretProjectsSet.
    return permissionData.getPermissionToProject();
  }

  public boolean hasPermission(Entity user, Entity permission) {
    PermissionData permissionData = getPermissionData(user);

    if (permissionData == null) {
      return hasPermissionInDatabase(user, permission);
    }

    // True if the user holds the permission in at least one project; the project lists themselves
    // are not checked.
    return permissionData.getPermissionToProject().containsKey(permission);
  }

  public Iterable<Entity> getUserGroups(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    // The fallback prepends the all-users group, matching the snapshot, which adds that group to
    // every user's group set.
    return permissionData == null ? getUserGroupsInMemory(user) : permissionData.getGroups();
  }

  public Iterable<Entity> getRoles(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    // Fallback turns the user's UserRole entities into their distinct role entities through the
    // "role" link.
    return permissionData == null ? QueryOperations.selectDistinct(getUserRolesInMemory(user), "role") : permissionData.getRoles();
  }

  public Iterable<Entity> getUserRoles(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    return permissionData == null ? getUserRolesInMemory(user) : permissionData.getUserRoles();
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read) {
    PermissionData permissionData = getPermissionData(user);
    if (permissionData == null) {
      return doGetPermittedProjectCustomFields(user, sorted, read);
    } else {
      // The sorted flag only affects the fallback path; cached lists are returned as stored.
      return read ? permissionData.getReadPermittedCustomFields() : permissionData.getWritePermittedCustomFields();
    }
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read, Entity prototype) {
    PermissionData permissionData = getPermissionData(user);
    if (permissionData == null) {
      // Fallback narrows the permission set to the prototype's single read or write permission. It
      // then keeps only fields whose prototype link is that prototype.
      return QueryOperations.query(doGetPermittedProjectCustomFields(user, sorted, read, QueryOperations.singleton(read ? AssociationSemantics.getToOne(prototype, "readPermission") : AssociationSemantics.getToOne(prototype, "writePermission"))), "ProjectCustomField", new LinkEqual("prototype", prototype));
    } else {
      return read ? permissionData.getReadPermittedCustomFields(prototype) : permissionData.getWritePermittedCustomFields(prototype);
    }
  }

  /**
   * Rebuilds synchronously, scanning every user in the constructor. The field is assigned only
   * after the build completes, so readers keep using the old snapshot until then.
   */
  public void invalidate() {
    data = new UserPermissionsCacheData();
  }

  /**
   * Does not touch the snapshot; the user's entry stays until the next invalidate().
   */
  public void removed(Entity user) {

  }

  public void destroy() throws Exception {

  }

  private PermissionData getPermissionData(Entity user) {
    // getUserKey gives -1 for a null user or id. The snapshot never stores negative keys, so such
    // users get null here and take the fallback paths.
    return (PermissionData) data.userPermissions.get(UserPermissionsCacheData.getUserKey(user));
  }

  public Iterable<Entity> getUserGroupsInMemory(Entity user) {
    return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(user, "groups")));
  }

  public Iterable<Entity> getUserRolesInMemory(Entity user) {
    if (log.isDebugEnabled()) {
      // At debug level a Throwable is logged so the stack trace shows which caller reached this
      // slow path.
      log.debug("Slow method getUserRolesInMemory() called", new Throwable());
    }
    // Collects roles held directly through the user's UserRoles plus those held through each
    // group's groupRoles; the set drops duplicates.
    Set<Entity> result = new HashSet<Entity>();
    for (Entity role : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(user, "userRoles"))) {
      result.add(role);
    }

    for (Entity role : QueryOperations.distinct(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(user, "groups"))).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(it, "groupRoles"));
      }
    }))) {
      result.add(role);
    }
    return result;
  }

  private Iterable<Entity> doGetPermittedProjectCustomFields(Entity user, boolean sorted, boolean read) {
    // Candidate permissions are the distinct read or write permissions of every prototype used by
    // any ProjectCustomField.
    Iterable<Entity> prototypes = QueryOperations.selectDistinct(QueryOperations.queryGetAll("ProjectCustomField"), "prototype");
    Iterable<Entity> permissions;
    if (read) {
      permissions = QueryOperations.selectDistinct(prototypes, "readPermission");
    } else {
      permissions = QueryOperations.selectDistinct(prototypes, "writePermission");
    }

    return doGetPermittedProjectCustomFields(user, sorted, read, permissions);
  }

  private Iterable<Entity> doGetPermittedProjectCustomFields(Entity user, boolean sorted, boolean read, Iterable<Entity> permissions) {
    Iterable<Entity> res = null;

    // For each permission: find the fields whose prototype carries it, then the projects where the
    // user holds it, and union the fields in those projects. For example, P held in projects A and
    // B adds P-fields of A and P-fields of B to res.
    for (Entity permission : Sequence.fromIterable(permissions)) {
      Iterable<Entity> pcfs;
      if (read) {
        pcfs = QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new LinkEqual("readPermission", permission), "CustomFieldPrototype"));
      } else {
        pcfs = QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new LinkEqual("writePermission", permission), "CustomFieldPrototype"));
      }

      for (Entity project : ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).interpretProjectsSet((List<Entity>) ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermissionToProjectSafe(false, user).get(permission), user)) {
        Iterable<Entity> projectCustomFields = QueryOperations.query(pcfs, "ProjectCustomField", new LinkEqual("project", project));
        // res stays null until the first project is found, so the union starts from the first real
        // query, not from an empty one.
        if (res == null) {
          res = projectCustomFields;
        } else {
          res = QueryOperations.union(res, projectCustomFields);
        }
      }
    }
    if (res == null) {
      // No permission matched any project, so the shared empty constant is returned.
      return UserImpl.EMPTY_PROJECT_CUSTOM_FIELDS;
    }
    // When sorted, results are ordered by each field's ordinal, the same key the snapshot uses to
    // order its custom-field list.
    return sorted ? QueryOperations.query(res, "ProjectCustomField", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity pcf) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getOrdinal(pcf);
      }
    }), true)) : res;
  }

  // fallback used when the user has no cached permission data
  private boolean hasPermissionInDatabase(Entity user, Entity permission) {
    // Starts empty and collects users of every group that holds a matching role. It is checked
    // only after no direct UserRole matched.
    Iterable<Entity> result = new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY);
    for (Entity role : Sequence.fromIterable(QueryOperations.query(null, "Role", new LinkEqual("permissions", permission)))) {
      for (Entity userRole : Sequence.fromIterable(QueryOperations.query(null, "UserRole", new LinkEqual("role", role)))) {
        Entity u = AssociationSemantics.getToOne(userRole, "user");
        if (!(EntityOperations.equals(u, null))) {
          if (EntityOperations.equals(u, user)) {
            // A UserRole that names the user directly answers at once, without expanding any
            // groups.
            return true;
          }
        } else {
          // A UserRole with no user is treated as held by a group, and all users of that group and
          // its child groups are added.
          result = QueryOperations.union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userRole, "userGroup"), "UserGroup")).getUsersIncludingChildrenGroups(AssociationSemantics.getToOne(userRole, "userGroup")));
        }
      }
    }
    return QueryOperations.contains(result, user);
  }
}
