/*
 * Persistence behaviour for the "Role" entity: creating it with a name, guarding its deletion,
 * naming it for display, and checking edits to its permissions against the acting user and the
 * license. run registers this instance under the "Role" type, which is how constructor and
 * DnqUtils callers reach it. Before a flush that changed a role's permissions,
 * executeBeforeFlushTrigger runs the guest read-permission check from PermittedGroupUtil. For
 * roles that already existed, it also runs checkLicense, which reads the role's stored permissions
 * in a separate session to learn whether it was a reporter role, then resets or recounts the
 * reporter flag of affected users. Grants and removals require the current resident to hold the
 * permission. Deletion requires this only when a resident exists.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.security.BaseRoleImpl;
import jetbrains.mps.webr.userManagement.runtime.security.IPermissionIFace;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RoleImpl extends BaseRoleImpl {
  /**
   * Entity type key used both for registration in run and for construction in constructor.
   */
  private static String __ENTITY_TYPE__ = "Role";


  private static final String PRINCIPAL_TAKE_MESSAGE = "Can't remove permission, that you haven't: ";


  private static final String PRINCIPAL_DELETE_MESSAGE = "Can't delete role with more permissions, than you have: ";


  /**
   * Registers this instance so that getPersistentClassInstance(..., "Role") returns it. The static
   * constructor depends on this having run.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  /**
   * Creates the base entity, sets its name and logs the creation. "<no role>" appears in the log
   * only if the name is null.
   */
  protected Entity _constructor(String name, String entityType) {
    Entity entity = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    SecurityLog.info("role " + PrimitiveAssociationSemantics.get(entity, "name", String.class, "<no role>") + " created");
    return entity;
  }

  public void destructor(Entity entity) {
    Entity u = CurrentUserResidence.getResident();
    // With no resident, the permission check is skipped and deletion goes straight to logging.
    if (!(EntityOperations.equals(u, null))) {
      Set<Entity> allowedPermissions = ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getPermissions(u);
      // badPermissions holds the role's permissions that the resident lacks. For example, a role
      // with {A, B} deleted by a user holding {A} leaves {B}, and the message names B.
      Iterable<Entity> badPermissions = QueryOperations.exclude(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(entity, "permissions")), allowedPermissions);
      if (!(QueryOperations.isEmpty(badPermissions))) {
        // A removed role is not attached to the exception. Otherwise the entity goes with the
        // message.
        if (EntityOperations.isRemoved(entity)) {
          throw new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_DELETE_MESSAGE + ((IPermissionIFace) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(badPermissions), "IPermission")).getHumanizedName(QueryOperations.getFirst(badPermissions))));
        } else {
          throw new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_DELETE_MESSAGE + ((IPermissionIFace) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(badPermissions), "IPermission")).getHumanizedName(QueryOperations.getFirst(badPermissions)), (TransientEntity) entity));
        }
      }

    }
    String description = PrimitiveAssociationSemantics.getBlobAsString(entity, "description");
    // The description appears in parentheses only when one is stored, for example "role Dev (core
    // team) deleted".
    SecurityLog.info("role " + PrimitiveAssociationSemantics.get(entity, "name", String.class, "<no role>") + ((description == null ? " deleted" : " (" + description + ") deleted")));
    super.destructor(entity);
  }

  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    // Uses the name value from before the current changes, so a role being renamed is reported
    // under its stored name. The result of the super call is discarded.
    return "role \"" + PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "name", String.class, "<no role>") + '\"';
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Both checks run only when the permissions link changed in this session.
    if (EntityOperations.hasChanges((TransientEntity) entity, "permissions")) {
      Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      if (!(EntityOperations.equals(guest, null))) {
        PermittedGroupUtil.checkLicenseForPermissions(guest);
      }
      // checkLicense compares against the stored permissions, which a new role does not have yet.
      if (!(EntityOperations.isNew(entity))) {
        checkLicense(entity);
      }
    }
  }

  /**
   * Decides whether a permission change turns a reporter role into a full role, or the reverse. It
   * updates the reporter property of users who hold the role directly or through a group, and
   * rejects the change when too many unbanned reporters would become full users.
   */
  private void checkLicense(Entity entity) {
    boolean wasReportersRole;
    // read the role's stored permissions in a separate session, outside the current changes
    TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
    if (outerSession != null) {
      TransientStoreUtil.suspend(outerSession);
    }
    try {
      TransientStoreSession ts1 = DnqUtils.beginTransientSession("checkLicense_0", false);
      try {
        // Because this read runs in its own session, wasReportersRole reflects the permissions as
        // stored, not the pending edits.
        wasReportersRole = IsReporterUtil.isReportersPermissions(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(entity, "permissions")));
      } catch (Throwable ex) {
        // abort handles the failure. The following throw ensures the catch path never continues
        // without a value for wasReportersRole.
        TransientStoreUtil.abort(ex, ts1);
        throw new RuntimeException("Actual throws is inside about.");
      } finally
 {
        TransientStoreUtil.commit(ts1);
      }
    } finally {
      if (outerSession != null) {
        DnqUtils.resumeTransientSession(outerSession);
      }
    }
    // Every assignment of this role, whether it links to a user or to a group.
    Iterable<Entity> userRoles = QueryOperations.query(null, "UserRole", new LinkEqual("role", entity));
    if (wasReportersRole) {
      // The role was a reporter role, and the newly added permissions are not reporter
      // permissions, so its holders stop being reporters.
      if (!(IsReporterUtil.isReportersPermissions(AssociationSemantics.getAddedLinks((TransientEntity) entity, "permissions")))) {
        final int availableUsersCount = UserImpl.getAvailableUsersCount();
        int notBannedFormerReportersCount = 0;
        // Users who hold the role directly.
        Iterable<Entity> usersWithThisRole = Sequence.fromIterable(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("user", null)))).select(new ISelector<Entity, Entity>() {
          public Entity select(Entity it) {
            return AssociationSemantics.getToOne(it, "user");
          }

        });
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReportersWithoutBanned(usersWithThisRole, true))) {
          notBannedFormerReportersCount++;
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(UserImpl.filterBanned(usersWithThisRole, true), true))) {
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        Iterable<Entity> usersWithThisGroup;
        // If any assignment is to an allUsersGroup group, every user gets the role, so group
        // holders are all users minus direct holders. Otherwise they are the members of the
        // assigned groups minus direct holders.
        if (QueryOperations.isEmpty(QueryOperations.query(userRoles, "UserRole", new LinksEqualDecorator("userGroup", new PropertyEqual("allUsersGroup", true), "UserGroup")))) {
          usersWithThisGroup = QueryOperations.exclude(QueryOperations.selectManyDistinct(QueryOperations.selectDistinct(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("userGroup", null))), "userGroup"), "users"), usersWithThisRole);
        } else {
          usersWithThisGroup = QueryOperations.exclude(QueryOperations.queryGetAll("User"), usersWithThisRole);
        }
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReportersWithoutBanned(usersWithThisGroup, true))) {
          notBannedFormerReportersCount++;
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(UserImpl.filterBanned(usersWithThisGroup, true), true))) {
          PrimitiveAssociationSemantics.set(user, "reporter", false, Boolean.class);
        }
        // For example, with 2 available user slots and 3 unbanned reporters becoming full users,
        // the change is rejected. With 2 or fewer, it passes.
        if (notBannedFormerReportersCount > 0 && notBannedFormerReportersCount > availableUsersCount) {
          if (EntityOperations.isRemoved(entity)) {
            throw new ConstraintsValidationException(new UserConstraintValidationException("Can't change role permissions due to license restrictions."));
          } else {
            throw new ConstraintsValidationException(new UserConstraintValidationException("Can't change role permissions due to license restrictions.", (TransientEntity) entity));
          }
        }

      }
    } else {
      // The role was not a reporter role but now has reporter permissions, so its holders'
      // reporter property is recounted rather than set.
      if (IsReporterUtil.isReportersPermissions(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(entity, "permissions")))) {
        Iterable<Entity> usersWithThisRole = QueryOperations.selectDistinct(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("user", null))), "user");
        for (Entity user : Sequence.fromIterable(IsReporterUtil.filterReporters(usersWithThisRole, false))) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).recountReporterProperty(user);
        }
        Iterable<Entity> usersWithThisGroup;
        if (QueryOperations.isEmpty(QueryOperations.query(userRoles, "UserRole", new LinksEqualDecorator("userGroup", new PropertyEqual("allUsersGroup", true), "UserGroup")))) {
          usersWithThisGroup = QueryOperations.exclude(QueryOperations.selectManyDistinct(QueryOperations.selectDistinct(QueryOperations.query(userRoles, "UserRole", new UnaryNot(new LinkEqual("userGroup", null))), "userGroup"), "users"), usersWithThisRole);
        } else {
          usersWithThisGroup = QueryOperations.exclude(QueryOperations.queryGetAll("User"), usersWithThisRole);
        }
        for (Entity user : Sequence.fromIterable(usersWithThisGroup)) {
          if (!(EntityOperations.isRemoved(user))) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).recountReporterProperty(user);
          }
        }

      }
    }
  }

  public boolean hasPermission(Entity p, Entity entity) {
    // True when the given permission is among the role's permissions.
    return QueryOperations.contains(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(entity, "permissions")), p);
  }

  public void addPermission(Entity permission, Entity entity) {
    // The resident may grant only a permission they hold themselves. Otherwise a validation
    // exception names the permission.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, CurrentUserResidence.getResident())) {
      DirectedAssociationSemantics.createToMany(entity, "permissions", permission);
    } else if (EntityOperations.isRemoved(entity)) {
      throw new ConstraintsValidationException(new UserConstraintValidationException("You cannot grant a permission that you don't have yourself: " + ((IPermissionIFace) DnqUtils.getPersistentClassInstance(permission, "IPermission")).getHumanizedName(permission)));
    } else {
      throw new ConstraintsValidationException(new UserConstraintValidationException("You cannot grant a permission that you don't have yourself: " + ((IPermissionIFace) DnqUtils.getPersistentClassInstance(permission, "IPermission")).getHumanizedName(permission), (TransientEntity) entity));
    }
  }

  public void removePermission(Entity permission, Entity entity) {
    // The same rule applies to removal: the resident may take away only a permission they hold.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, CurrentUserResidence.getResident())) {
      DirectedAssociationSemantics.removeToMany(entity, "permissions", permission);
    } else if (EntityOperations.isRemoved(entity)) {
      throw new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_TAKE_MESSAGE + ((IPermissionIFace) DnqUtils.getPersistentClassInstance(permission, "IPermission")).getHumanizedName(permission)));
    } else {
      throw new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_TAKE_MESSAGE + ((IPermissionIFace) DnqUtils.getPersistentClassInstance(permission, "IPermission")).getHumanizedName(permission), (TransientEntity) entity));
    }
  }

  /**
   * Static factory that goes through the instance registered by run and creates a Role with the
   * given name.
   */
  public static Entity constructor(String name) {
    return ((RoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
}
