/*
 * Serves REST endpoints under /admin/project/{project}/version that list, read, create, update and
 * delete a project's versions. Every endpoint runs the same steps in order. It requires a
 * logged-in user, then checks a project permission (READ_PROJECT for reads, UPDATE_PROJECT for
 * changes), then resolves the project by short name with getProject. Where a version is involved,
 * it then looks the version up by name with getVersion, among that project's versions. Each
 * endpoint works inside a transient store session and commits or aborts it only if it opened it,
 * so an existing caller session is left to its owner. Results come back as Version wrappers or as
 * Response objects built by ResponseUtil, with URLs from getUrl.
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/project/{project}/version")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminProjectProjectVersionResource implements RestResource {
  @GET
  @Path("")
  public List<Version> get(@PathParam("project") final String project, @QueryParam("showReleased") final boolean showReleased) {
    {
      // isNewSession records whether this call owns the session. Only the owner aborts on failure
      // and commits at the end, so an enclosing session keeps control of its own transaction.
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("get_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        // The permission check runs before the project lookup, against the short name taken from
        // the path.
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.READ_PROJECT.get(), project);
        final Entity p = getProject(project);
        // Each version is wrapped together with its project p. Released versions are kept only
        // when showReleased is true.
        return ListSequence.fromListWithValues(new ArrayList<Version>(), Sequence.fromIterable(jetbrains.charisma.service.IssueVersionsService.getProjectVersions(p)).select(new ISelector<Entity, Version>() {
          public Version select(Entity it) {
            return new Version(it, p);
          }
        }).where(new IWhereFilter<Version>() {
          public boolean accept(Version it) {
            return showReleased || !(it.getIsReleased());
          }
        }));
      } catch (Throwable e) {
        // Any failure aborts an owned session. RuntimeExceptions are rethrown unchanged and
        // checked throwables are wrapped in a RuntimeException, so none of the endpoints declares
        // a checked exception.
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
  @Path("/{version}")
  public Version get_Version(@PathParam("project") final String project, @PathParam("version") final String version) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("get_Version_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.READ_PROJECT.get(), project);
        final Entity p = getProject(project);
        // getVersion is called with shouldExist true, so ResponseUtil.assertExist checks that the
        // version is present before it is wrapped together with p.
        return new Version(getVersion(p, version, true), p);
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

  // Creates a version named by the path. isReleased and isArchived are primitive booleans, so an
  // omitted query parameter arrives as false. releaseDate is a Long and may be null.
  @PUT
  @Path("/{version}")
  public Response put_Version(@PathParam("project") final String project, @PathParam("version") final String version, @QueryParam("description") final String description, @QueryParam("releaseDate") final Long releaseDate, @QueryParam("isReleased") final boolean isReleased, @QueryParam("isArchived") final boolean isArchived) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("put_Version_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.UPDATE_PROJECT.get(), project);
        final Entity p = getProject(project);
        // This lookup with shouldExist false is used only for its check that the name is not yet
        // taken; its result is discarded.
        getVersion(p, version, false);
        jetbrains.charisma.service.IssueVersionsService.createFixedProjectVersion(p, version, description, releaseDate, isReleased, isArchived);
        // Answers with a created response whose URL is /admin/project/{project}/version/{version}.
        return jetbrains.charisma.smartadmin.rest.ResponseUtil.created(getUrl(project, version));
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

  // Updates an existing version. The wrapper types let each omitted query parameter arrive as
  // null, and a null parameter leaves its property unchanged.
  @POST
  @Path("/{version}")
  public Response post_Version(@PathParam("project") final String project, @PathParam("version") final String version, @QueryParam("newName") final String newName, @QueryParam("description") final String description, @QueryParam("releaseDate") final Long releaseDate, @QueryParam("isReleased") final Boolean isReleased, @QueryParam("isArchived") final Boolean isArchived) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("post_Version_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.UPDATE_PROJECT.get(), project);
        final Entity p = getProject(project);
        final Entity v = getVersion(p, version, true);
        if (description != null) {
          PrimitiveAssociationSemantics.set(v, "description", description, String.class);
        }
        // released, archived and releaseDate are set only when the matched entity is a
        // ProjectVersion, while description is set on any matched version.
        if (DnqUtils._instanceOf(v, "ProjectVersion")) {
          final Entity pv = DnqUtils.cast(v, "ProjectVersion");
          if (isReleased != null) {
            PrimitiveAssociationSemantics.set(pv, "released", isReleased, Boolean.class);
          }
          if (isArchived != null) {
            PrimitiveAssociationSemantics.set(pv, "archived", isArchived, Boolean.class);
          }
          // A null releaseDate means no change. For example, a request carrying only description=x
          // keeps the stored date.
          if (DateTimeOperations.isNotNull(releaseDate)) {
            PrimitiveAssociationSemantics.set(pv, "releaseDate", releaseDate);
          }
        }
        // The name is read before any rename so the response can report both the old and the new
        // name.
        String oldName = (String) PrimitiveAssociationSemantics.get(v, "name", String.class, null);
        // Example: oldName "1.0" with newName "1.0" skips both the uniqueness check and the
        // rename. newName "2.0" runs the check and then renames.
        if (newName != null && notEqual(oldName, newName)) {
          // the new name must not be taken by another version
          getVersion(p, newName, false);
          PrimitiveAssociationSemantics.set(v, "name", newName, String.class);
        }
        // The URL is built from the name read back after the rename, so it carries the new name
        // when a rename took place.
        return jetbrains.charisma.smartadmin.rest.ResponseUtil.updated(getUrl(project, (String) PrimitiveAssociationSemantics.get(v, "name", String.class, null)), oldName, newName);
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
  @Path("/{version}")
  public Response delete_Version(@PathParam("project") final String project, @PathParam("version") final String version) {
    {
      boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession s = DnqUtils.beginTransientSession("delete_Version_0");
      try {
        jetbrains.charisma.rest.IsLoggedInSecurityConstraint.check();
        jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.PermissionImpl.UPDATE_PROJECT.get(), project);
        // The version is resolved with shouldExist true and handed to ResponseUtil.deleted, which
        // builds the response.
        return jetbrains.charisma.smartadmin.rest.ResponseUtil.deleted(getVersion(getProject(project), version, true));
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

  // Resolves a project by short name and passes shouldExist true to assertExist, so the project is
  // required to be present.
  private Entity getProject(String shortName) {
    Entity project = jetbrains.charisma.persistent.ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }

  // Queries the project's versions as the "Field" type, filters by an equal name property and
  // takes the first match, or null if there is none. shouldExist tells assertExist whether a match
  // is required (true) or must be absent (false).
  private Entity getVersion(Entity project, String name, boolean shouldExist) {
    Entity field = QueryOperations.getFirst(QueryOperations.query(jetbrains.charisma.service.IssueVersionsService.getProjectVersions(project), "Field", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Version", field, name, shouldExist);
    return field;
  }

  // Builds the REST URI from the path segments admin, project, the project short name, version and
  // the version name.
  private UrlUtil.Url getUrl(String projectShortName, String version) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "project", projectShortName, "version", version));
  }

  // Null-safe inequality. (null, null) gives false, (null, "a") gives true, ("a", "a") gives false
  // and ("a", "b") gives true.
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
