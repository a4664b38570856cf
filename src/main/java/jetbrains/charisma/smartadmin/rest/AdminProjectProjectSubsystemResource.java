/*
 * Serves REST administration of a project's subsystems, which are Field entities listed by
 * IssueSubsystemService for that project. Each endpoint opens or joins a transient store session
 * and requires a logged-in user with READ_PROJECT or UPDATE_PROJECT on the project. It then
 * resolves the project by short name and finds subsystems by name through getSubsystem. PUT
 * creates a subsystem with an optional default assignee and default flag, POST can make it
 * default, change its owner and rename it, and DELETE refuses to remove the project's default
 * subsystem. A session this request started is aborted on error and committed at the end.
 */
package jetbrains.charisma.smartadmin.rest;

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
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/project/{project}/subsystem")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectSubsystemResource implements RestResource {
  @GET
  @Path("")
  public List<Subsystem> get(@PathParam("project") final String project) {
    // True only when no session is active yet, in which case this request alone aborts or commits
    // the one it begins.
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      final Entity projectEntity = getProject(project);
      // Each subsystem is wrapped together with projectEntity, which is why that variable is final
      // for the anonymous selector.
      return ListSequence.fromListWithValues(new ArrayList<Subsystem>(), Sequence.fromIterable(((Iterable<Entity>) (IssueSubsystemService.getProjectSubsystems(projectEntity)))).select(new ISelector<Entity, Subsystem>() {
        public Subsystem select(Entity ss) {
          return new Subsystem(ss, projectEntity);
        }
      }));
    } catch (Throwable __t) {
      if (__tranSession) {
        TransientStoreUtil.abort(__t, __stateSession);
      }
      if (__t instanceof RuntimeException) {
        throw (RuntimeException) __t;
      }
      throw new RuntimeException(__t);
    } finally {
      if (__tranSession) {
        TransientStoreUtil.commit(__stateSession);
      }
    }
  }

  @GET
  @Path("/{subsystem}")
  public Subsystem get_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") final String subsystem) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("get_Subsystem_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      Entity p = getProject(project);
      return new Subsystem(getSubsystem(p, subsystem, true), p);
    } catch (Throwable __t) {
      if (__tranSession) {
        TransientStoreUtil.abort(__t, __stateSession);
      }
      if (__t instanceof RuntimeException) {
        throw (RuntimeException) __t;
      }
      throw new RuntimeException(__t);
    } finally {
      if (__tranSession) {
        TransientStoreUtil.commit(__stateSession);
      }
    }
  }

  // isDefault is a primitive boolean, so an absent query parameter reads as false; an absent or
  // empty defaultAssignee makes getUser yield null.
  @PUT
  @Path("/{subsystem}")
  public Response put_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") final String subsystem, @QueryParam("isDefault") final boolean isDefault, @QueryParam("defaultAssignee") final String defaultAssignee) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("put_Subsystem_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity p = getProject(project);
      // The result is ignored; only the assertExist check with shouldExist false matters, and it
      // runs before createSubsystem so the name is checked against the project's existing
      // subsystems first.
      getSubsystem(p, subsystem, false);
      IssueSubsystemService.createSubsystem(p, subsystem, getUser(defaultAssignee), isDefault);
      return ResponseUtil.created(getUrl(project, subsystem));
    } catch (Throwable __t) {
      if (__tranSession) {
        TransientStoreUtil.abort(__t, __stateSession);
      }
      if (__t instanceof RuntimeException) {
        throw (RuntimeException) __t;
      }
      throw new RuntimeException(__t);
    } finally {
      if (__tranSession) {
        TransientStoreUtil.commit(__stateSession);
      }
    }
  }

  @POST
  @Path("/{subsystem}")
  public Response post_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") final String subsystem, @QueryParam("newName") final String newName, @QueryParam("isDefault") final boolean isDefault, @QueryParam("defaultAssignee") final String defaultAssignee) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("post_Subsystem_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity p = getProject(project);
      Entity ss = getSubsystem(p, subsystem, true);
      // A false isDefault does nothing here, so the project's default subsystem only moves when
      // another subsystem is made default.
      if (isDefault) {
        IssueSubsystemService.setDefaultSubsystem(p, ss);
      }
      // The owner changes only for a non-null assignee on a subsystem that is an OwnedField; an
      // empty string passes this test, but getUser then returns null and the owner is set to null.
      if (defaultAssignee != null && DnqUtils._instanceOf(ss, "OwnedField")) {
        DirectedAssociationSemantics.setToOne(DnqUtils.cast(ss, "OwnedField"), "owner", getUser(defaultAssignee));
      }
      // The current name is read before any rename so the response can report both the old and the
      // new name.
      String oldName = (String) PrimitiveAssociationSemantics.get(ss, "name", String.class, null);
      // Renaming needs a non-empty newName that differs from the current name, and the new name is
      // first checked with shouldExist false against the project's subsystems; for example,
      // renaming 'UI' to 'UI' skips the block entirely.
      if (StringUtils.isNotEmpty(newName) && notEqual(newName, oldName)) {
        getSubsystem(p, newName, false);
        PrimitiveAssociationSemantics.set(ss, "name", newName, String.class);
      }
      // The URL is built from the name after any rename, so it points at the subsystem's current
      // location; newName is passed as given, possibly null.
      return ResponseUtil.updated(getUrl(project, (String) PrimitiveAssociationSemantics.get(ss, "name", String.class, null)), oldName, newName);
    } catch (Throwable __t) {
      if (__tranSession) {
        TransientStoreUtil.abort(__t, __stateSession);
      }
      if (__t instanceof RuntimeException) {
        throw (RuntimeException) __t;
      }
      throw new RuntimeException(__t);
    } finally {
      if (__tranSession) {
        TransientStoreUtil.commit(__stateSession);
      }
    }
  }

  @DELETE
  @Path("/{subsystem}")
  public Response delete_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") final String subsystem) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("delete_Subsystem_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity p = getProject(project);
      Entity ss = getSubsystem(p, subsystem, true);
      // Deleting the project's default subsystem is refused with 406 and a message in the entity
      // tag; any other subsystem goes to ResponseUtil.deleted.
      if (EntityOperations.equals(ss, IssueSubsystemService.getDefaultSubsystem(p))) {
        return Response.status(Response.Status.NOT_ACCEPTABLE).tag("Can't delete - the subsystem is default subsystem of project").build();
      }
      return ResponseUtil.deleted(ss);
    } catch (Throwable __t) {
      if (__tranSession) {
        TransientStoreUtil.abort(__t, __stateSession);
      }
      if (__t instanceof RuntimeException) {
        throw (RuntimeException) __t;
      }
      throw new RuntimeException(__t);
    } finally {
      if (__tranSession) {
        TransientStoreUtil.commit(__stateSession);
      }
    }
  }

  private Entity getProject(String shortName) {
    Entity p = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", p, shortName, true);
    return p;
  }

  // Filters the project's subsystems by exact match on the name property and keeps the first hit.
  // shouldExist is true for lookups and false before creating or renaming.
  private Entity getSubsystem(Entity p, String name, boolean shouldExist) {
    Entity s = QueryOperations.getFirst(QueryOperations.query(IssueSubsystemService.getProjectSubsystems(p), "Field", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Subsystem", s, name, shouldExist);
    return s;
  }

  // A null or empty login means no user, so null is returned without a lookup; a non-empty login
  // must resolve to an existing user.
  private Entity getUser(String login) {
    Entity user = null;
    if (StringUtils.isNotEmpty(login)) {
      user = UserImpl.findUser(login);
      ResponseUtil.assertExist("User", user, login, true);
    }
    return user;
  }

  // Builds the REST URL admin/project/{project}/subsystem/{subsystem}, matching this resource's
  // own path.
  private UrlUtil.Url getUrl(final String project, final String subsystem) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "project", project, "subsystem", subsystem));
  }

  // Null-aware inequality: two nulls count as equal, a null and a non-null differ, and otherwise
  // equals decides.
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
