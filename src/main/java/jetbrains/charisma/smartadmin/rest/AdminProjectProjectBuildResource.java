/*
 * Exposes REST create, read, update and delete operations on the builds of one project, each build
 * addressed by project short name and build name in the URL. Reads require READ_PROJECT on the
 * project, while PUT, POST and DELETE require UPDATE_PROJECT. Every handler resolves the project
 * through getProject and the build through getBuild, which filters
 * IssueBuildService.getProjectBuilds by name and passes an expected-existence flag to
 * ResponseUtil.assertExist. That one helper therefore guards lookups of existing builds and also
 * checks that a new name is free. Each handler joins a current transient store session or opens
 * its own, and commits or aborts only the one it opened.
 */
package jetbrains.charisma.smartadmin.rest;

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
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueBuildService;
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

@Path("/admin/project/{project}/build")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectBuildResource implements RestResource {
  public AdminProjectProjectBuildResource() {
  }

  @GET
  @Path("")
  public List<ProjectBuild> get(@PathParam("project") String project) {
    // Only the handler that found no current session commits or aborts, and a nested call leaves
    // that to the enclosing session's owner.
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      // Wraps every build the service returns for the project in a ProjectBuild, keeping the
      // service's order, inside a new ArrayList.
      return ListSequence.fromListWithValues(new ArrayList<ProjectBuild>(), Sequence.fromIterable(IssueBuildService.getProjectBuilds(getProject(project))).select(new ISelector<Entity, ProjectBuild>() {
        public ProjectBuild select(Entity b) {
          return new ProjectBuild(b);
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
  @Path("/{build}")
  public ProjectBuild get_Build(@PathParam("project") String project, @PathParam("build") String build) {
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("get_Build_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      // Passing true sends a missing build name through ResponseUtil.assertExist before any
      // ProjectBuild is built.
      return new ProjectBuild(getBuild(getProject(project), build, true));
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

  @PUT
  @Path("/{build}")
  public Response put_Build(@PathParam("project") String project, @PathParam("build") String build, @QueryParam("assembleDate") Long assembleDate) {
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("put_Build_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity p = getProject(project);
      // The lookup result is discarded, since the call exists only to run the existence check with
      // shouldExist false before createBuild adds a build of that name.
      getBuild(p, build, false);
      IssueBuildService.createBuild(p, build, assembleDate);
      // The Created response points at admin/project/<project>/build/<build>, so project ABC with
      // build 2.0 gives a URL ending in admin/project/ABC/build/2.0.
      return ResponseUtil.created(getUrl(project, build));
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

  @POST
  @Path("/{build}")
  public Response post_Build(@PathParam("project") String project, @PathParam("build") String build, @QueryParam("newName") String newName, @QueryParam("assembleDate") Long assembleDate) {
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("post_Build_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity p = getProject(project);
      Entity b = getBuild(p, build, true);
      // assembleDate is written only when it is supplied and the entity is of type Build, and
      // other build entities keep their existing value.
      if (assembleDate != null && DnqUtils._instanceOf(b, "Build")) {
        PrimitiveAssociationSemantics.set(DnqUtils.cast(b, "Build"), "assembleDate", assembleDate);
      }
      // The old name is read before any rename so that it can be reported in the update response.
      String oldName = ((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null));
      // A null or empty newName, or one equal to the current name, leaves the name untouched, and
      // otherwise the new name is checked with shouldExist false before it is written.
      if (StringUtils.isNotEmpty(newName) && notEqual(newName, oldName)) {
        getBuild(p, newName, false);
        PrimitiveAssociationSemantics.set(b, "name", newName, String.class);
      }
      // The name is reread so the URL reflects a rename: renaming 1.0 to 1.1 returns a URL ending
      // in /build/1.1, while no rename keeps /build/1.0.
      return ResponseUtil.updated(getUrl(project, ((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))), oldName, newName);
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

  @DELETE
  @Path("/{build}")
  public Response delete_Build(@PathParam("project") String project, @PathParam("build") String build) {
    boolean localTransientSessionCreated = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession localTransientSession = DnqUtils.beginTransientSession("delete_Build_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity p = getProject(project);
      // The build must exist, and the resolved entity is passed to ResponseUtil.deleted, which
      // produces the response.
      return ResponseUtil.deleted(getBuild(p, build, true));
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

  private Entity getProject(String shortName) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }

  private Entity getBuild(Entity project, String name, boolean shouldExist) {
    // Takes the first project build whose name property equals the given name, and this same
    // lookup serves both fetching existing builds and checking that a target name is free.
    Entity build = QueryOperations.getFirst(QueryOperations.query(IssueBuildService.getProjectBuilds(project), "Field", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Project build", build, name, shouldExist);
    return build;
  }

  private UrlUtil.Url getUrl(String projectShortName, String buildName) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "project", projectShortName, "build", buildName));
  }

  // Null-safe inequality: two nulls count as equal (false), a null and a non-null differ (true),
  // and otherwise equals decides, so "a" against "a" gives false.
  private static boolean notEqual(Object left, Object right) {
    return (left != null ? !(left.equals(right)) : left != right);
  }
}
