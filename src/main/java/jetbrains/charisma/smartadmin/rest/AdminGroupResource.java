/*
 * Serves REST admin endpoints for user groups: listing, reading, creating, updating and deleting a
 * group, listing its roles, and replacing or deleting its icon. Each endpoint has the same shape.
 * It opens or joins a transient store session, checks a permission, resolves the group by name
 * through getGroup, then reads or changes entities and builds a bean or Response. Only the call
 * that opened the session commits or aborts it, so a nested call leaves that to the outer owner.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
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
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;

@Path("/admin/group")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminGroupResource implements RestResource {
  @GET
  @Path("")
  public List<UserGroupRef> get() {
    // startedTransaction is true only when no session existed before this call. That makes this
    // method the owner of the session that beginTransientSession hands back, and the one that must
    // finish it below.
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("get_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);
      // Loads every UserGroup sorted on its name property and maps each entity to a UserGroupRef.
      // The results are copied into a new ArrayList while the return expression is evaluated,
      // which happens before the finally block commits.
      return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.<Entity>fromIterable(QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true))).select(new ISelector<Entity, UserGroupRef>() {
        @Override
        public UserGroupRef select(Entity it) {
          return new UserGroupRef(it);
        }
      }));
    } catch (Throwable e) {
      // Only the owning call aborts. When joined to an outer session, the exception just
      // propagates and rollback is left to that owner.
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      // Runtime exceptions are rethrown unchanged, and checked ones are wrapped, because the
      // method declares no checked exceptions.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @GET
  @Path("/{group}")
  public UserGroupBean get_Group(@PathParam("group") final String group) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("get_Group_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);
      // shouldExist true makes getGroup require the named group before it is wrapped in a
      // UserGroupBean.
      return new UserGroupBean(getGroup(group, true));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @PUT
  @Path("/{group}")
  public Response put_Group(@PathParam("group") final String group, @QueryParam("description") final String description, @QueryParam("autoJoin") final Boolean autoJoin) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("put_Group_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.CREATE_USERGROUP.get(), null);
      // The returned entity is discarded. The call is made only so the name is checked with
      // shouldExist false before a new group is constructed under it.
      getGroup(group, false);
      final Entity ug = UserGroupImpl.constructor(group);
      PrimitiveAssociationSemantics.set(ug, "description", description, String.class);
      // A missing autoJoin query parameter is stored as false, and the flag is kept in the
      // addNewUser property.
      PrimitiveAssociationSemantics.set(ug, "addNewUser", autoJoin == null ? false : autoJoin, Boolean.class);
      // The created response points at the group URL built from the path name.
      return ResponseUtil.created(RestAdminUrls.getUserGroupUrl(group));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @POST
  @Path("/{group}")
  public Response post_Group(@PathParam("group") final String group, @QueryParam("newName") final String newName, @QueryParam("description") final String description, @QueryParam("autoJoin") final Boolean autoJoin) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("post_Group_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_USERGROUP.get(), null);
      final Entity ug = getGroup(group, true);
      // Only supplied parameters are applied, so a null description or autoJoin leaves the stored
      // value unchanged. An empty description string is still written.
      if (description != null) {
        PrimitiveAssociationSemantics.set(ug, "description", description, String.class);
      }
      if (autoJoin != null) {
        PrimitiveAssociationSemantics.set(ug, "addNewUser", autoJoin, Boolean.class);
      }

      // The old name is captured before any rename so the response can report both names. "All
      // Users" is the fallback passed to the getter.
      String oldName = (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users");
      // Renames only when newName is non-empty and differs from the current name. For example,
      // newName "Dev" with oldName "Dev" skips both the target check and the rename.
      if (StringUtils.isNotEmpty(newName) && notEqual(newName, oldName)) {
        // Checks the target name with shouldExist false before the current name is overwritten.
        getGroup(newName, false);
        PrimitiveAssociationSemantics.set(ug, "name", newName, String.class);
      }
      // The URL is built from the name read back after the possible rename, so it reflects the
      // group's current name.
      return ResponseUtil.updated(RestAdminUrls.getUserGroupUrl((String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")), oldName, newName);
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @DELETE
  @Path("/{group}")
  public Response delete_Group(@PathParam("group") final String group) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("delete_Group_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.DELETE_USERGROUP.get(), null);
      // The group must exist, and the entity itself is handed to ResponseUtil.deleted to produce
      // the response.
      return ResponseUtil.deleted(getGroup(group, true));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @GET
  @Path("/{group}/role")
  public List<UserRole> get_GroupRole(@PathParam("group") final String group) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("get_GroupRole_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);
      // Listing a group's roles needs both the group read permission and the role read permission.
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_ROLE.get(), null);
      // Wraps the group's groupRoles to-many association as UserRole entities and maps each one to
      // a UserRole bean in a new list.
      return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(getGroup(group, true), "groupRoles"))).select(new ISelector<Entity, UserRole>() {
        @Override
        public UserRole select(Entity it) {
          return new UserRole(it);
        }
      }));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @POST
  @Path("/{group}/icon")
  public Response post_GroupIcon(@PathParam("group") final String group) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("post_GroupIcon_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_USERGROUP.get(), null);
      Entity ug = getGroup(group, true);
      // The required-check receives true when at least one uploaded file item is present and null
      // otherwise, so an empty upload is reported against request_body.
      ResponseUtil.isRequired("request_body", (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).count() > 0 ? true : null));
      // Only the first uploaded item is used, and any further items are ignored.
      DiskFileItem diskFileItem = (DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first();
      // Persists the upload as a PersistentFile, then resizes it to the group icon's maximum width
      // and height.
      Entity f = PersistentFileImpl.constructor(diskFileItem);
      ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(f, "PersistentFile")).resize(UserGroupImpl.ICON_MAX_WIDTH, UserGroupImpl.ICON_MAX_HEIGHT, f);
      // Any existing icon entity is removed before the new one is attached, so the replaced file
      // does not stay behind as a detached entity.
      if (!EntityOperations.equals(AssociationSemantics.getToOne(ug, "icon"), null)) {
        EntityOperations.remove(AssociationSemantics.getToOne(ug, "icon"));
      }
      DirectedAssociationSemantics.setToOne(ug, "icon", f);
      return Response.ok().build();
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @DELETE
  @Path("/{group}/icon")
  public Response delete_GroupIcon(@PathParam("group") final String group) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("delete_GroupIcon_0");
    try {
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_USERGROUP.get(), null);
      Entity ug = getGroup(group, true);
      // Passes the group's current icon to ResponseUtil.deleted; that icon may be null when none
      // is set.
      return ResponseUtil.deleted(AssociationSemantics.getToOne(ug, "icon"));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  // Looks up a group by name and lets ResponseUtil.assertExist apply shouldExist. It is true for
  // endpoints acting on an existing group, and false where the name is about to be taken by
  // creation or a rename.
  private Entity getGroup(String groupName, boolean shouldExist) {
    Entity userGroup = UserGroupImpl.findUserGroup(groupName);
    ResponseUtil.assertExist("Group", userGroup, groupName, shouldExist);
    return userGroup;
  }

  // Null-safe inequality. ("a", "a") gives false and ("a", null) gives true. (null, null) gives
  // false because the reference comparison finds them identical.
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
