/*
 * Serves REST endpoints under /admin/project that list the current user's readable projects, read
 * one project, create a project and delete one. A project is created either from query parameters
 * on /{projectId} or from a ProjectBean body. Each endpoint first requires a logged-in user and
 * passes a permission check, then works inside a transient store session that it commits or aborts
 * only if it opened that session. Both creation paths validate their input, then share
 * createProject. createProject refuses a short name already in use, requires the lead user to
 * exist, builds the project and sets its leader, description and next issue number.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/project")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminProjectResource implements RestResource {
  // Lists the projects on which the current user holds READ_PROJECT, each wrapped as a ProjectRef.
  // The permission check here is made with null as the project rather than for a specific one.
  @GET
  @Path("")
  public List<ProjectRef> get() {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("get_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.READ_PROJECT.get(), null);
        return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), ListSequence.fromList(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(jetbrains.charisma.persistence.security.PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident())).select(new ISelector<Entity, ProjectRef>() {
          public ProjectRef select(Entity it) {
            return new ProjectRef(it);
          }
        }));
      } catch (Throwable e) {
        // On failure an owned session is aborted. A RuntimeException is rethrown as is, and any
        // other throwable is wrapped in a RuntimeException.
        if (isNewSession) {
          TransientStoreUtil.abort(e, s);
        }
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
      } finally {
        if (isNewSession) {
          TransientStoreUtil.commit(s);
        }
      }
    }
  }

  @GET
  @Path("/{project}")
  public ProjectBean get_Project(@PathParam("project") final String project) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("get_Project_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.READ_PROJECT.get(), project);
        // getProject is called with shouldExist true, so ResponseUtil.assertExist checks that the
        // project is present before the ProjectBean is built.
        return new ProjectBean(getProject(project, true));
      } catch (Throwable e) {
        if (isNewSession) {
          TransientStoreUtil.abort(e, s);
        }
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
      } finally {
        if (isNewSession) {
          TransientStoreUtil.commit(s);
        }
      }
    }
  }

  // Creates a project from query parameters. CREATE_PROJECT is checked with null as the project,
  // since the project does not exist yet.
  @PUT
  @Path("/{projectId}")
  public Response put_ProjectId(@PathParam("projectId") final String projectId, @QueryParam("projectName") final String projectName, @QueryParam("startingNumber") final Integer startingNumber, @QueryParam("projectLeadLogin") final String projectLeadLogin, @QueryParam("description") final String description) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("put_ProjectId_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.CREATE_PROJECT.get(), null);
        // A dash is rejected in the short name; for example "AB-1" fails while "AB1" passes.
        ResponseUtil.ensure("projectId", projectId.indexOf("-") < 0, "Dash is not allowed in [projectId].");
        ResponseUtil.isRequired("projectName", projectName);
        ResponseUtil.isRequired("projectLeadLogin", projectLeadLogin);
        // startingNumber may be omitted (null) or must be at least 1, so 0 or -5 fail. A null
        // value reaches createProject as is, and createProject then skips setting the next issue
        // number.
        ResponseUtil.ensure("startingNumber", ((startingNumber == null || startingNumber > 0)), "Next issue number should be a positive integer.");
        return createProject(projectId, projectName, projectLeadLogin, description, startingNumber);
      } catch (Throwable e) {
        if (isNewSession) {
          TransientStoreUtil.abort(e, s);
        }
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
      } finally {
        if (isNewSession) {
          TransientStoreUtil.commit(s);
        }
      }
    }
  }

  // Creates a project from a ProjectBean body. It applies the same rules as put_ProjectId but
  // reads id, name, lead, startingNumber and description from the bean.
  @PUT
  @Path("")
  public Response put(ProjectBean project) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("put_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.CREATE_PROJECT.get(), null);
        String projectName = project.getName();
        jetbrains.charisma.smartadmin.rest.ResponseUtil.isRequired("name", projectName);
        String projectId = project.getId();
        // id is checked as required before the dash test calls indexOf on it.
        jetbrains.charisma.smartadmin.rest.ResponseUtil.isRequired("id", projectId);
        jetbrains.charisma.smartadmin.rest.ResponseUtil.ensure("id", projectId.indexOf("-") < 0, "Dash is not allowed in [id].");
        String leadLogin = project.getLead();
        jetbrains.charisma.smartadmin.rest.ResponseUtil.isRequired("lead", leadLogin);
        // startingNumber arrives here as a string. An absent value defaults to 1, so unlike
        // put_ProjectId this path always passes a number to createProject.
        String startingNumber = project.getStartingNumber();
        int parsedNumber = 1;
        if (startingNumber != null) {
          // Integer.parseInt throws NumberFormatException for text such as "abc". Because that is
          // a RuntimeException, the catch below rethrows it unchanged after aborting an owned
          // session.
          parsedNumber = Integer.parseInt(startingNumber);
          jetbrains.charisma.smartadmin.rest.ResponseUtil.ensure("startingNumber", parsedNumber > 0, "Next issue number should be a positive integer.");
        }
        return createProject(projectId, projectName, leadLogin, project.getDescription(), parsedNumber);
      } catch (Throwable e) {
        if (isNewSession) {
          TransientStoreUtil.abort(e, s);
        }
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
      } finally {
        if (isNewSession) {
          TransientStoreUtil.commit(s);
        }
      }
    }
  }

  @DELETE
  @Path("/{project}")
  public Response delete_Project(@PathParam("project") final String project) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("delete_Project_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        // Deletion requires DELETE_PROJECT on this project. After the existence check,
        // ProjectImpl.deleteProject is called and a plain 200 OK is returned.
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.DELETE_PROJECT.get(), project);
        Entity p = getProject(project, true);
        jetbrains.charisma.persistent.ProjectImpl.deleteProject(p);
        return Response.ok().build();
      } catch (Throwable e) {
        if (isNewSession) {
          TransientStoreUtil.abort(e, s);
        }
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
      } finally {
        if (isNewSession) {
          TransientStoreUtil.commit(s);
        }
      }
    }
  }

  // shouldExist selects whether the short name must be present (true) or must still be free
  // (false, as used before creation).
  private Entity getProject(String shortName, boolean shouldExist) {
    Entity project = jetbrains.charisma.persistent.ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, shouldExist);
    return project;
  }

  private Response createProject(String projectId, String projectName, String projectLeadLogin, String description, Integer startingNumber) {
    // The lookup runs with shouldExist false, so a short name already in use stops creation before
    // the lead user is looked up or anything is built.
    this.getProject(projectId, false);
    Entity _projectLead = UserImpl.findUser(projectLeadLogin);
    ResponseUtil.assertExist("User", _projectLead, projectLeadLogin, true);

    // The project is constructed with the current user from CurrentUserResidence. The leader and
    // description are set afterwards, and the description may be null.
    Entity p = jetbrains.charisma.persistent.ProjectImpl.constructor(projectName, projectId, CurrentUserResidence.getResident());
    DirectedAssociationSemantics.setToOne(p, "leader", _projectLead);
    PrimitiveAssociationSemantics.set(p, "description", description, String.class);
    // The stored next issue number is one less than the requested starting number, computed in
    // long. For example, 1 stores 0 and 100 stores 99.
    if (startingNumber != null) {
      ((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).setNextIssueNumber(startingNumber.longValue() - 1L, p);
    }
    // The created response points at the URL that RestAdminUrls gives for the new short name.
    return jetbrains.charisma.smartadmin.rest.ResponseUtil.created(RestAdminUrls.getProjectUrl(projectId));
  }
}
