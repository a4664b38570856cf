/*
 * Runtime for the BaseRole persistent type. Besides a registry hook and factory, it answers
 * role-permission queries over the role's "permissions" to-many link, and renders those
 * permissions as text grouped by type. Each method takes the role entity explicitly as thisRole
 * rather than using the instance's own state.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.GenericSort;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class BaseRoleImpl extends BasePersistentClassImpl {
  /**
   * Registry key used by both run and constructor, so they must agree.
   */
  private static String __ENTITY_TYPE__ = "BaseRole";

  /**
   * Registers this instance under "BaseRole"; constructor() fails to find it until this has run.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity role = super._constructor(entityType);
    return role;
  }

  private static final String PRINCIPAL_TAKE_MESSAGE = "Can't remove permission, that you haven't: ";
  private static final String PRINCIPAL_DELETE_MESSAGE = "Can't delete role with more permissions, than you have: ";

  /**
   * All IPermission entities minus those already linked to thisRole.
   */
  public Iterable<Entity> getPossiblePermissionsToAdd(Entity thisRole) {
    return QueryOperations.exclude(QueryOperations.queryGetAll("IPermission"), new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(thisRole, "permissions")));
  }

  public boolean hasPermission(Entity p, Entity thisRole) {
    return QueryOperations.contains(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(thisRole, "permissions")), p);
  }

  /**
   * After the null check, this method always throws UnsupportedOperationException, and so does
   * removePermission.
   */
  public void addPermission(Entity permission, Entity thisRole) {

    if (EntityOperations.equals(thisRole, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }

    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void removePermission(Entity permission, Entity thisRole) {

    if (EntityOperations.equals(thisRole, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }

    throw new UnsupportedOperationException("Abstract method called.");
  }


  public String getPermissionsAsString(Entity thisRole) {

    StringBuilder buffer = new StringBuilder();
    String lpc = null;
    boolean firstPermissionInLine = true;

    // permissions sorted by name, then grouped by type; each type goes on its own line
    for (Entity permission : Sequence.fromIterable(QueryOperations.query(QueryOperations.query(AssociationSemantics.getToManyPersistentIterable(thisRole, "permissions"), "IPermission", new SortByProperty(null, "__ENUM_CONST_NAME__", true)), "IPermission", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return it.getType();
      }
    }), true)))) {
      // lpc holds the type of the previous permission. For types X, X, Y with humanized names a,
      // b, c, the output is "a, b<br/>c". A type change appends "<br/>" and restarts the comma
      // logic.
      if (StringUtils.isNotEmpty(lpc) && !lpc.equals(permission.getType())) {
        buffer.append("<br/>");
        lpc = permission.getType();
        firstPermissionInLine = true;
      }

      // Seeds lpc from the first permission. No role permissions yields an empty string.
      if (StringUtils.isEmpty(lpc)) {
        lpc = permission.getType();
      }

      if (!firstPermissionInLine) {
        buffer.append(", ");
      } else {
        firstPermissionInLine = false;
      }

      buffer.append(((IPermissionIFace) DnqUtils.getPersistentClassInstance(permission, "IPermission")).getHumanizedName(permission));
    }
    return buffer.toString();

  }

  /**
   * Looks up the registered BaseRoleImpl and creates a new BaseRole entity through it.
   */
  public static Entity constructor() {
    return ((BaseRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
