/*
 * Decides whether users, groups, roles or permission sets count as reporters. A set qualifies when
 * nothing is left after removing every permission held by the reporterPermissions bean. The group,
 * user-role and role variants follow the groupRoles, role and permissions associations down to
 * permissions and then run that same test. The user filters either query the stored "reporter"
 * property or, in the safe variant, recompute the test for each user. Two helpers prepare a role
 * as a reporter role.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsReporterUtil {
  @SuppressWarnings("unchecked")
  static boolean calculateIsReporter(Entity user) {
    Iterable<Entity> permissions = getPermissionsSafe(user);
    return QueryOperations.isEmpty(QueryOperations.exclude(permissions, ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()));
  }

  /**
   * Banned users are removed first through UserImpl.filterBanned. The rest are kept only if their
   * stored reporter property equals isReporter.
   */
  public static Iterable<Entity> filterReportersWithoutBanned(Iterable<Entity> users, boolean isReporter) {
    Iterable<Entity> notBanned = UserImpl.filterBanned(users, false);
    return QueryOperations.query(notBanned, "User", new PropertyEqual("reporter",isReporter));
  }
  
  public static Iterable<Entity> filterReporters(Iterable<Entity> users, boolean isReporter) {
    return QueryOperations.query(users, "User", new PropertyEqual("reporter",isReporter));
  }

  @SuppressWarnings("unchecked")
  public static Iterable<Entity> filterReportersSafe(Iterable<Entity> users, final boolean isReporter) {
    return Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.isRemoved(it)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it)) && QueryOperations.isEmpty(QueryOperations.exclude(getPermissionsSafe(it), ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions())) == isReporter;
      }
    });
  }

  @SuppressWarnings("unchecked")
  public static Set<Entity> getPermissionsSafe(Entity user) {
    // The permissions are the keys of the map that getPermissionToProjectSafe(false, user)
    // returns; the per-project values are ignored.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermissionToProjectSafe(false, user).keySet();
  }

  public static boolean isReportersGroup(Entity group) {
    // Walks from the group to its groupRoles, read as UserRole entities, then to their roles, then
    // to their permissions.
    Iterable<Entity> roles = new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(group, "groupRoles"));
    return isReportersUserRoles(roles);
  }

  public static boolean isReportersRoles(Iterable<Entity> roles) {
    Iterable<Entity> permissions = QueryOperations.selectManyDistinct(roles, "permissions");
    return QueryOperations.isEmpty(QueryOperations.exclude(permissions, ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()));
  }

  public static boolean isReportersUserRoles(Iterable<Entity> userRoles) {
    Iterable<Entity> roles = QueryOperations.selectDistinct(userRoles, "role");
    return isReportersRoles(roles);
  }

  public static boolean isReportersGroups(Iterable<Entity> groups) {
    Iterable<Entity> userRoles = QueryOperations.selectManyDistinct(groups, "groupRoles");
    return isReportersUserRoles(userRoles);
  }

  public static boolean isReportersPermissions(Iterable<Entity> permissions) {
    return QueryOperations.isEmpty(QueryOperations.exclude(permissions, ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()));
  }

  /**
   * Adds a permissions link from the role to each reporter permission. Together with
   * setReportersDescription it sets up a reporter role.
   */
  public static void addReportersPermissions(Entity role) {
    for (Entity permission : Sequence.<Entity>fromIterable(((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions())) {
      DirectedAssociationSemantics.createToMany(role, "permissions", permission);
    }
  }

  public static void setReportersDescription(Entity role) {
    PrimitiveAssociationSemantics.setBlob(role, "description", "Reporter may create new issues and comments, view existing issues and comments. Manage own profile.");
  }

}
