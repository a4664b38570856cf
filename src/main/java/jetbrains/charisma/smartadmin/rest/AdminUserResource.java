/*
 * Serves admin REST endpoints under /admin/user that list, read, create, update and delete users
 * and list or change a user's groups and roles. Every endpoint follows one pattern: it joins the
 * current transient session or begins one, checks that the caller is logged in and holds the
 * needed permissions, and does its work. A session it began is aborted on failure and committed in
 * finally. Single users and groups are found through getUser and getGroup, which pass each lookup
 * to ResponseUtil.assertExist with a flag saying whether the entity is expected to exist. The list
 * endpoint resolves its optional filter names to entities in find, hands them to
 * UserHelper.getFilteredUsers, then sorts and pages the result.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.Iterator;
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
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.user2.ReporterFilter;
import jetbrains.charisma.smartadmin.user2.UserHelper;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@Path("/admin/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminUserResource implements RestResource {

  // Returns one page of at most 10 users sorted ascending by login; start skips that many users
  // first, while a null, zero or negative start begins at the first user, so start=20 yields the
  // 21st through 30th users.
  @GET
  @Path("")
  public List<UserRef> get(@QueryParam("q") String q, @QueryParam("group") String group, @QueryParam("role") String role, @QueryParam("project") String project, @QueryParam("permission") String permission, @QueryParam("onlineOnly") boolean onlineOnly, @QueryParam("reporter") Boolean reporter, @QueryParam("start") final Integer start) {
    // Only when no session was already open does this method own the session, and only then does
    // it abort or commit it.
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);

      Iterable<Entity> users = find(q, group, role, project, permission, onlineOnly, reporter);
      // Sorting comes before skip and take, so each page is cut from the login order and not from
      // whatever order the filter query returns.
      users = QueryOperations.query(users, "User", new SortByProperty(null, "login", true));
      if (start != null && start > 0) {
        users = QueryOperations.skip(users, start);
      }
      users = QueryOperations.take(users, 10);
      return ListSequence.<UserRef>fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable(users).select(new ISelector<Entity, UserRef>() {
        public UserRef select(Entity u) {
          return new UserRef(u);
        }
      }));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      // Checked exceptions are wrapped so they can be rethrown from a method that declares none.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{login}")
  public UserBean get_Login(@PathParam("login") String login) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Login_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_NOT_OWN_PROFILE.get(), null);
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROFILE.get(), null);
      return new UserBean(getUser(login, true));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @PUT
  @Path("/{login}")
  public Response put_Login(@PathParam("login") String login, @QueryParam("fullName") String fullName, @QueryParam("email") String email, @QueryParam("jabber") String jabber, @QueryParam("password") String password) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_Login_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.CREATE_USER.get(), null);

      // The result is discarded: the call is only there so assertExist checks the login with
      // shouldExist false before a new user is constructed.
      getUser(login, false);
      ResponseUtil.isRequired("email", email);

      Entity user = UserImpl.constructor(login);
      // The password is stored through setHashed rather than the plain set used for the other
      // fields.
      PrimitiveAssociationSemantics.setHashed(user, "password", (StringUtils.isNotEmpty(password) ? password : PasswordGenerator.generate()));
      PrimitiveAssociationSemantics.set(user, "fullName", (StringUtils.isNotEmpty(fullName) ? fullName : login), String.class);
      PrimitiveAssociationSemantics.set(user, "email", email, String.class);
      PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
      return ResponseUtil.created(RestAdminUrls.getUserUrl(login));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @POST
  @Path("")
  public UserBean post(@QueryParam("login") String login, @QueryParam("fullName") String fullName, @QueryParam("email") String email, @QueryParam("jabber") String jabber) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_0");
    try {
      IsLoggedInSecurityConstraint.check();
      ResponseUtil.isRequired("login", login);
      UserBean result = null;
      Entity user = UserImpl.findUser(login);
      // The permission check receives the looked-up user, which is null when the login is new,
      // before any user is constructed.
      RequirePermissionToCreateUpdateUserProfileSecurityConstraint.check(user);
      // Comparing with null through EntityOperations.equals is the not-found test that selects the
      // create branch.
      if (EntityOperations.equals(user, null)) {
        ResponseUtil.isRequired("email", email);

        user = UserImpl.constructor(login);
        PrimitiveAssociationSemantics.setHashed(user, "password", PasswordGenerator.generate());
      }
      if (StringUtils.isNotEmpty(fullName)) {
        PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
      }
      // Full name, email and jabber change only when non-empty, so blank values keep the stored
      // ones.
      if (StringUtils.isNotEmpty(email)) {
        PrimitiveAssociationSemantics.set(user, "email", email, String.class);
      }
      if (StringUtils.isNotEmpty(jabber)) {
        PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
      }
      // Flushes the changes in the current session before the UserBean is built from the user,
      // even when the session belongs to an outer caller.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      return new UserBean(user);
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @DELETE
  @Path("/{login}")
  public Response delete_Login(@PathParam("login") String login) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_Login_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.DELETE_USER.get(), null);
      return ResponseUtil.deleted(getUser(login, true));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{login}/group")
  public List<UserGroupRef> get_LoginGroup(@PathParam("login") String login) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_LoginGroup_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);
      // user is final because the anonymous Iterable below reads it when the list is filled.
      final Entity user = getUser(login, true);
      return ListSequence.<UserGroupRef>fromListWithValues(new ArrayList<UserGroupRef>(), new Iterable<UserGroupRef>() {
        public Iterator<UserGroupRef> iterator() {
          // getUserGroups is called on the persistent class instance for the user, and the user
          // entity is passed again as its argument.
          return Sequence.fromIterable(QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user), "UserGroup", new SortByProperty(null, "name", true))).select(new ISelector<Entity, UserGroupRef>() {
            public UserGroupRef select(Entity it) {
              return new UserGroupRef(it);
            }
          }).iterator();
        }
      });
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @POST
  @Path("/{login}/group/{group}")
  public Response post_LoginGroupGroup(@PathParam("login") String login, @PathParam("group") String group) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_LoginGroupGroup_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_USER.get(), null);
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);
      Entity user = getUser(login, true);
      Entity userGroup = getGroup(group);
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).addGroup(userGroup, user);
      return Response.ok().build();
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @DELETE
  @Path("/{login}/group/{group}")
  public Response delete_LoginGroupGroup(@PathParam("login") String login, @PathParam("group") String group) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_LoginGroupGroup_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_USER.get(), null);
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);
      Entity user = getUser(login, true);
      Entity userGroup = getGroup(group);
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).removeGroup(userGroup, user);
      return Response.ok().build();
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{login}/role")
  public List<UserRole> get_LoginRole(@PathParam("login") final String login) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_LoginRole_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_ROLE.get(), null);
      return ListSequence.<UserRole>fromListWithValues(new ArrayList<UserRole>(), new Iterable<UserRole>() {
        public Iterator<UserRole> iterator() {
          // getUser is called twice here, once to get the class instance and once as the argument
          // to getUserRoles, and each call repeats the existence assertion.
          return Sequence.fromIterable(QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(getUser(login, true), "User")).getUserRoles(getUser(login, true)), "UserRole", new SortByLinkProperty(null, "Role", "name", "role", true))).select(new ISelector<Entity, UserRole>() {
            public UserRole select(Entity it) {
              return new UserRole(it);
            }
          }).iterator();
        }
      });
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Turns each non-empty filter name into its entity and asserts that it exists, while a null or
  // empty name leaves that filter null. Roles are matched on name and permissions on
  // __ENUM_CONST_NAME__. The reporter flag maps null to ALL, true to REPORTERS_ONLY and false to
  // NO_REPORTERS.
  private Iterable<Entity> find(String q, String group, String role, String project, String permission, boolean online, Boolean reporter) {
    Entity groupEntity = null;
    if (StringUtils.isNotEmpty(group)) {
      groupEntity = UserGroupImpl.findUserGroup(group);
      ResponseUtil.assertExist("Group", groupEntity, group, true);
    }
    Entity roleEntity = null;
    if (StringUtils.isNotEmpty(role)) {
      // getFirst takes the first Role whose name property equals the given text.
      roleEntity = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", role)));
      ResponseUtil.assertExist("Role", roleEntity, role, true);
    }
    Entity projectEntity = null;
    if (StringUtils.isNotEmpty(project)) {
      projectEntity = ProjectImpl.findProject(project);
      ResponseUtil.assertExist("Project", projectEntity, project, true);
    }
    Entity permissionEntity = null;
    if (StringUtils.isNotEmpty(permission)) {
      // Permissions are looked up by enum constant name, so the query value is matched against
      // that name rather than a display label.
      permissionEntity = QueryOperations.getFirst(QueryOperations.query(null, "Permission", new PropertyEqual("__ENUM_CONST_NAME__", permission)));
      ResponseUtil.assertExist("Permission", permissionEntity, permission, true);
    }

    ReporterFilter reporterFilter = ReporterFilter.ALL;
    if (reporter != null) {
      reporterFilter = (reporter) ? ReporterFilter.REPORTERS_ONLY : ReporterFilter.NO_REPORTERS;
    }

    return UserHelper.getFilteredUsers(q, groupEntity, roleEntity, projectEntity, permissionEntity, online, reporterFilter);
  }

  // Looks the login up with findUser and passes the result, the kind "User", the login and
  // shouldExist to assertExist, then returns whatever findUser returned.
  private Entity getUser(String login, boolean shouldExist) {
    Entity user = UserImpl.findUser(login);
    ResponseUtil.assertExist("User", user, login, shouldExist);
    return user;
  }

  // Same as getUser for groups, but always asserts that the group exists.
  private Entity getGroup(String name) {
    Entity group = UserGroupImpl.findUserGroup(name);
    ResponseUtil.assertExist("Group", group, name, true);
    return group;
  }
}
