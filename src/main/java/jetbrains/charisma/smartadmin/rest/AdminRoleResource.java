/*
 * Serves the /admin/role REST endpoints: listing roles, reading, creating, renaming and deleting
 * one role by name, and listing, granting and revoking a role's permissions. Every endpoint opens
 * a transient store session and checks that the caller is logged in and holds the role permission
 * matching the operation (READ, CREATE, UPDATE or DELETE). It then works on Role entities found by
 * name through getRole, and on permissions found by enum constant name through getPermission. On
 * failure the session is aborted only when this call opened it; otherwise the enclosing session
 * decides.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@Path("/admin/role")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminRoleResource implements RestResource {
  public AdminRoleResource() {
  }

  @GET
  @Path("")
  public List<RoleRef> get() {
    // True only when no session is current yet, so just the outermost caller commits or aborts; a
    // nested call joins the existing session and leaves that choice to its owner.
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("get_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      // Both checks run inside the try, so a failed check goes through the same abort path as any
      // other error.
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_ROLE.get(), null);

      // Maps every Role entity to a RoleRef summary and copies the result into a fresh ArrayList
      // while the session is still open.
      return ListSequence.fromListWithValues(new ArrayList<RoleRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("Role")).select(new ISelector<Entity, RoleRef>() {
        public RoleRef select(Entity it) {
          return new RoleRef(it);
        }
      }));
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      // Runtime exceptions pass through unchanged; anything else, including checked exceptions and
      // Errors, is wrapped, since the method declares no throws clause.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  @GET
  @Path("/{role}")
  public Role get_Role(@PathParam("role") final String role) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("get_Role_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_ROLE.get(), null);

      // With shouldExist true, getRole passes the lookup result, possibly null, to assertExist
      // before the Role view wraps it.
      return new Role(this.getRole(role, true));
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  @PUT
  @Path("/{role}")
  public Response put_Role(@PathParam("role") final String role, @QueryParam("description") final String description) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("put_Role_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.CREATE_ROLE.get(), null);

      // The result is discarded: the call is made only for its assertExist check with shouldExist
      // false, which runs before RoleImpl.constructor creates a role with this name.
      this.getRole(role, false);
      Entity r = RoleImpl.constructor(role);
      // Stored as a blob; it is null when the description query parameter is absent.
      PrimitiveAssociationSemantics.setBlob(r, "description", description);
      // The created response gets the URL built from the path name, which is also the new role's
      // name.
      return ResponseUtil.created(RestAdminUrls.getRoleUrl(role));
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  @POST
  @Path("/{role}")
  public Response post_Role(@PathParam("role") final String role, @QueryParam("newName") final String newName, @QueryParam("description") final String description) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("post_Role_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_ROLE.get(), null);

      Entity r = this.getRole(role, true);
      // A missing description parameter leaves the stored one untouched; an empty string still
      // overwrites it.
      if (description != null) {
        PrimitiveAssociationSemantics.setBlob(r, "description", description);
      }
      // Read before any rename so the response can report the old name; '<no role>' is the default
      // passed to the getter.
      String oldName = (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
      // Renames only for a non-empty newName that differs: newName 'dev' on role 'dev' is skipped,
      // and so is an absent or empty newName.
      if (StringUtils.isNotEmpty(newName) && notEquals(newName, oldName)) {
        // The target name is checked with shouldExist false before the name property changes.
        this.getRole(newName, false);
        PrimitiveAssociationSemantics.set(r, "name", newName, String.class);
      }
      // The URL still uses the old path name even after a rename; newName may be null here when no
      // rename was requested.
      return ResponseUtil.updated(RestAdminUrls.getRoleUrl(role), oldName, newName);
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  @DELETE
  @Path("/{role}")
  public Response delete_Role(@PathParam("role") final String role) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("delete_Role_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.DELETE_ROLE.get(), null);

      // The found entity is passed to ResponseUtil.deleted, which builds the response.
      return ResponseUtil.deleted(this.getRole(role, true));
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  @GET
  @Path("/{role}/permission")
  public List<Permission> get_RolePermission(@PathParam("role") final String role) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("get_RolePermission_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_ROLE.get(), null);

      // Follows the role's to-many 'permissions' link, typed as IPermission, and wraps each entity
      // in a Permission view.
      return ListSequence.fromListWithValues(new ArrayList<Permission>(), Sequence.fromIterable(new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(this.getRole(role, true), "permissions"))).select(new ISelector<Entity, Permission>() {
        public Permission select(Entity it) {
          return new Permission(it);
        }
      }));
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  @POST
  @Path("/{role}/permission/{permission}")
  public Response post_RolePermissionPermission(@PathParam("role") final String role, @PathParam("permission") final String permission) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("post_RolePermissionPermission_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_ROLE.get(), null);

      // The role is resolved before the permission, so when both names are unknown the role lookup
      // runs first. The grant then goes through addPermission on the role's persistent class
      // instance, with the role entity passed explicitly.
      Entity r = this.getRole(role, true);
      Entity p = this.getPermission(permission);
      ((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).addPermission(p, r);
      return Response.ok().build();
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  @DELETE
  @Path("/{role}/permission/{permission}")
  public Response delete_RolePermissionPermission(@PathParam("role") final String role, @PathParam("permission") final String permission) {
    final boolean __isRoot = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession __session = DnqUtils.beginTransientSession("delete_RolePermissionPermission_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_ROLE.get(), null);

      Entity r = this.getRole(role, true);
      // Same lookups as the grant endpoint, then removePermission on the persistent class
      // instance; the reply is a plain 200 OK.
      Entity p = this.getPermission(permission);
      ((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).removePermission(p, r);
      return Response.ok().build();
    } catch (Throwable e) {
      if (__isRoot) {
        TransientStoreUtil.abort(e, __session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (__isRoot) {
        TransientStoreUtil.commit(__session);
      }
    }
  }

  // Finds the first Role whose name equals the argument, or null, and lets assertExist check it
  // against shouldExist. That flag is true for reads, updates and deletes, and false before
  // creating a role or renaming one to that name.
  private Entity getRole(String name, boolean shouldExist) {
    final Entity role = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Role", role, name, shouldExist);
    return role;
  }

  private Entity getPermission(String name) {
    // Matches on the enum constant name, so the path segment must be the constant's name;
    // shouldExist is always true here.
    final Entity permission = QueryOperations.getFirst(QueryOperations.query(null, "Permission", new PropertyEqual("__ENUM_CONST_NAME__", name)));
    ResponseUtil.assertExist("Permission", permission, name, true);
    return permission;
  }

  // Null-safe inequality: ('a','a') gives false, (null,null) false, (null,'x') true, and
  // ('x',null) true via equals.
  private static boolean notEquals(Object o1, Object o2) {
    return (o1 != null ? !(o1.equals(o2)) : o1 != o2);
  }
}
