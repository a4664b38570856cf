/*
 * Serves read-only REST views of who can be assigned issues in one project, which is addressed by
 * its short name in the URL. Each of the three GET handlers runs the same sequence: join or open a
 * transient store session, require a logged-in user, require READ_PROJECT on that project plus a
 * second read permission, resolve the project through getProject, then build the response. The
 * response is either an AssigneeList or a list mapped from IssueAssigneeService. Only the handler
 * that opened the session commits or aborts it, so a call nested in an existing session leaves
 * that outcome to its caller.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/project/{project}/assignee")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectAssigneeResource implements RestResource {
  public AdminProjectProjectAssigneeResource() {
  }

  @GET
  @Path("")
  public AssigneeList get(@PathParam("project") String project) {
    // True only when no session was current on entry, and this flag, not the session object,
    // decides whether this method owns commit and abort.
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      // READ_USER is checked with a null target, so it is not scoped to the project the way
      // READ_PROJECT is.
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);
      return new AssigneeList(getProject(project));
    } catch (Throwable e) {
      if (localTransientSessionCreated) {
        TransientStoreUtil.abort(e, localTransientSession);
      }
      // Unchecked exceptions pass through unchanged, and anything else is wrapped because the
      // method declares no checked exceptions.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (localTransientSessionCreated) {
        TransientStoreUtil.commit(localTransientSession);
      }
    }
  }

  @GET
  @Path("/group")
  public List<UserGroupRef> get_Group(@PathParam("project") String project) {
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("get_Group_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      // Listing groups needs READ_USERGROUP instead of the READ_USER that the whole-list and
      // individual endpoints check.
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);
      // Maps each group entity to a UserGroupRef in the service's iteration order and copies the
      // results into a fresh ArrayList, so an empty group set yields an empty list.
      return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(IssueAssigneeService.getAssigneeGroups(getProject(project))).select(new ISelector<Entity, UserGroupRef>() {
        public UserGroupRef select(Entity g) {
          return new UserGroupRef(g);
        }
      }));
    } catch (Throwable e) {
      if (localTransientSessionCreated) {
        TransientStoreUtil.abort(e, localTransientSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (localTransientSessionCreated) {
        TransientStoreUtil.commit(localTransientSession);
      }
    }
  }

  @GET
  @Path("/individual")
  public List<UserRef> get_Individual(@PathParam("project") String project) {
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("get_Individual_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);
      return ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable(IssueAssigneeService.getIndividualAssignees(getProject(project))).select(new ISelector<Entity, UserRef>() {
        public UserRef select(Entity g) {
          return new UserRef(g);
        }
      }));
    } catch (Throwable e) {
      if (localTransientSessionCreated) {
        TransientStoreUtil.abort(e, localTransientSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (localTransientSessionCreated) {
        TransientStoreUtil.commit(localTransientSession);
      }
    }
  }

  // Looks the project up by short name and hands the result to ResponseUtil.assertExist with
  // shouldExist true, and the entity is returned only after that check.
  private Entity getProject(String shortName) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }
}
