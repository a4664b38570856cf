/*
 * Enforces, and can repair, the license rule that the guest account keeps global "Read Issue" and
 * "Read Comment" permissions while the BAN_GUEST_FORBIDDEN license flag is set. Both
 * checkLicenseForPermissions and restoreReadPermissions start from getAllProjectRoles, which
 * gathers a user's role assignments that are tied to no project. They then test those assignments
 * with the two permission predicates. The first method throws a validation exception when either
 * permission is missing. The second instead gives the user an Observer role that carries both
 * permissions. isPermittedGroupAllowed separately decides whether a group passes under the same
 * flag.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PermittedGroupUtil {
  /**
   * Name of the role that restoreReadPermissions looks up first, and the base for a new unique
   * name when that role cannot be reused.
   */
  private static final String OBSERVER_ROLE_NAME = "Observer";


  /**
   * Returns true for a null group or when the license flag is off. With the flag on, only a group
   * whose allUsersGroup property is true passes.
   */
  public static boolean isPermittedGroupAllowed(Entity group) {
    return EntityOperations.equals(group, null) || !CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN) || (Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null);
  }

  public static void checkLicenseForPermissions(Entity user) {
    // Nothing is checked unless the user is the guest and the license flag is set.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user) && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
      Iterable<Entity> userRoles = PermittedGroupUtil.getAllProjectRoles(user);
      boolean hasReadIssue = PermittedGroupUtil.hasReadIssuePermission(userRoles);
      boolean hasReadComment = PermittedGroupUtil.hasReadCommentPermission(userRoles);
      if (!(hasReadIssue && hasReadComment)) {
        String readIssue = "";
        String readComment = "";
        if (!(hasReadIssue)) {
          readIssue = "\"Read Issue\"";
        }
        if (!(hasReadComment)) {
          readComment = "\"Read Comment\"";
        }
        String reason;
        if (!(hasReadIssue) && !(hasReadComment)) {
          reason = readIssue + " and " + readComment + " permissions";
        } else {
          reason = readComment + readIssue + " permission";
        }

        // A removed user is not attached to the exception. Otherwise the transient entity is
        // passed along with the message.
        if (EntityOperations.isRemoved(user)) {
          throw new ConstraintsValidationException(new UserConstraintValidationException("Removing " + reason + " from guest account violates the current license agreement."));
        } else {
          throw new ConstraintsValidationException(new UserConstraintValidationException("Removing " + reason + " from guest account violates the current license agreement.", (TransientEntity) user));
        }
      }
    }
  }

  /**
   * Unlike checkLicenseForPermissions, this does not look at the guest status or the license flag.
   * It acts on any user whose global roles lack either read permission.
   */
  public static void restoreReadPermissions(Entity user) {
    Iterable<Entity> roles = PermittedGroupUtil.getAllProjectRoles(user);
    if (!(PermittedGroupUtil.hasReadCommentPermission(roles)) || !(PermittedGroupUtil.hasReadIssuePermission(roles))) {
      final Wrappers._T<Entity> observerRole = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", OBSERVER_ROLE_NAME))));
      // The existing Observer role is reused only while it still has both read permissions.
      if (QueryOperations.contains(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(observerRole.value, "permissions")), PermissionImpl.READ_ISSUE.get()) && QueryOperations.contains(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(observerRole.value, "permissions")), PermissionImpl.READ_COMMENT.get())) {
        // Looks for a non-removed UserRole of this user that points at the Observer role.
        Entity observerUserRole = QueryOperations.getFirst(Sequence.fromIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(user, "userRoles"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.isRemoved(it)) && EntityOperations.equals(AssociationSemantics.getToOne(it, "role"), observerRole.value);
          }

        }));
        if (EntityOperations.equals(observerUserRole, null)) {
          UserRoleImpl.createRoleForUser(user, observerRole.value);
        } else {
          // Clearing the projects makes the existing assignment global, so getAllProjectRoles will
          // count it from now on.
          DirectedAssociationSemantics.clearToMany(observerUserRole, "projects");
        }

      } else {
        // The Observer role no longer holds both permissions, so a fresh role is built under a
        // free name, given both permissions and assigned to the user.
        observerRole.value = RoleImpl.constructor(generateUniqueRoleName(OBSERVER_ROLE_NAME));
        DirectedAssociationSemantics.createToMany(observerRole.value, "permissions", PermissionImpl.READ_ISSUE.get());
        DirectedAssociationSemantics.createToMany(observerRole.value, "permissions", PermissionImpl.READ_COMMENT.get());
        UserRoleImpl.createRoleForUser(user, observerRole.value);
      }

    }
  }

  /**
   * Combines the user's direct UserRoles with the distinct groupRoles of the user's groups and of
   * every allUsersGroup group. It keeps only assignments that are not removed and that have an
   * empty projects link, that is, roles granted across all projects.
   */
  private static Iterable<Entity> getAllProjectRoles(Entity user) {
    return Sequence.fromIterable(QueryOperations.concat(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(user, "userRoles")), QueryOperations.selectManyDistinct(QueryOperations.concat(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(user, "groups")), QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", true))), "groupRoles"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.isRemoved(it)) && Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(it, "projects"))).isEmpty();
      }

    });
  }

  /**
   * True when at least one assignment's role includes READ_ISSUE.
   */
  private static boolean hasReadIssuePermission(Iterable<Entity> roles) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "role"), "permissions")), PermissionImpl.READ_ISSUE.get());
      }

    })));
  }

  /**
   * Same test as hasReadIssuePermission, but for READ_COMMENT.
   */
  private static boolean hasReadCommentPermission(Iterable<Entity> roles) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "role"), "permissions")), PermissionImpl.READ_COMMENT.get());
      }

    })));
  }

  /**
   * Returns baseName if no Role has that name. Otherwise it tries numbered variants: if "Observer"
   * is taken it tries "Observer_0", then "Observer_1", and so on, because suffix is
   * post-incremented from 0.
   */
  private static String generateUniqueRoleName(String baseName) {
    int suffix = 0;
    String currentName = baseName;
    while (!(QueryOperations.isEmpty(QueryOperations.query(null, "Role", new PropertyEqual("name", currentName))))) {
      currentName = baseName + "_" + (suffix++);
    }
    return currentName;
  }
}
