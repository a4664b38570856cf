/*
 * Serves REST administration of the custom fields attached to one project, addressed by the
 * project's short name. Every endpoint follows the same shape: it opens or joins a transient store
 * session and requires a logged-in user. It then requires READ_PROJECT for reads or UPDATE_PROJECT
 * for writes on that project, resolves the project, and finds the field through getField by its
 * prototype's name. GET lists or shows fields, PUT attaches a field built from a named prototype,
 * POST changes the empty-value text and extra parameters, and DELETE removes a field unless issues
 * still hold values for it. A session this request opened is aborted on error and committed at the
 * end.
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/project/{project}/customfield")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectCustomfieldResource implements RestResource {
  @GET
  @Path("")
  public List<ProjectCustomFieldRef> get(@PathParam("project") final String project) {
    // True only when no transient session is active yet; this request then owns the session and is
    // the one to abort or commit it, while an enclosing session stays under its caller's control.
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("get_0");
    try {
      // The login check runs before the permission check, and both sit inside the try, so their
      // exceptions also abort a session this method owns.
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      Entity __p = getProject(project);
      // Fields keep the order getSortedFields returns and are copied into a new ArrayList, each
      // wrapped as a ProjectCustomFieldRef rather than the ProjectCustomField built by the
      // single-field GET.
      return ListSequence.fromListWithValues(new ArrayList<ProjectCustomFieldRef>(), Sequence.fromIterable((((Iterable<Entity>) ((ProjectImpl) DnqUtils.getPersistentClassInstance(__p, "Project")).getSortedFields(__p)))).select(new ISelector<Entity, ProjectCustomFieldRef>() {
        public ProjectCustomFieldRef select(Entity f) {
          return new ProjectCustomFieldRef(f);
        }
      }));
    } catch (Throwable __t) {
      // Only a session this method began is aborted, so an outer session is left for its caller to
      // end.
      if (__tranSession) {
        TransientStoreUtil.abort(__t, __stateSession);
      }
      // Unchecked exceptions, including those from the security and existence checks, propagate
      // unchanged; checked ones are wrapped because the method declares none.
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
  @Path("/{customFieldName}")
  public ProjectCustomField get_CustomFieldName(@PathParam("project") final String project, @PathParam("customFieldName") final String customFieldName) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("get_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
      Entity __p = getProject(project);
      // Passing true sends a missing field through ResponseUtil.assertExist with shouldExists set,
      // as getProject does for the project.
      return new ProjectCustomField(getField(__p, customFieldName, true));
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

  @PUT
  @Path("/{customFieldName}")
  public Response put_CustomFieldName(@PathParam("project") final String project, @PathParam("customFieldName") final String customFieldName, @QueryParam("emptyFieldText") final String emptyFieldText, @Context final UriInfo uriInfo) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("put_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity __p = getProject(project);
      // The returned entity is discarded; the call is made only for the assertExist check with
      // shouldExists false, before any new field is built.
      getField(__p, customFieldName, false);
      // The prototype is looked up globally by the same name, and its type then produces the
      // project-level field that binds that prototype to this project.
      Entity __prototype = getPrototype(customFieldName);
      Entity __f = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(__prototype, "CustomFieldPrototype")).getType(__prototype).getProjectCustomField(__p, __prototype);
      // An absent emptyFieldText query parameter leaves nullValueText untouched, while an empty
      // string is still stored.
      if (emptyFieldText != null) {
        PrimitiveAssociationSemantics.set(__f, "nullValueText", emptyFieldText, String.class);
      }
      ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__f, "ProjectCustomField")).setAdditionalParameters(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()), __f);
      // All query parameters, passed through RestEntities.getSingleValuedMap, have just gone to
      // setAdditionalParameters, so type-specific options travel as extra query parameters; the
      // response carries the field's URL.
      return ResponseUtil.created(RestAdminUrls.getProjectCustomFieldUrl(project, customFieldName));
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
  @Path("/{customFieldName}")
  public Response post_CustomFieldName(@PathParam("project") final String project, @PathParam("customFieldName") final String customFieldName, @QueryParam("emptyFieldText") final String emptyFieldText, @Context final UriInfo uriInfo) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("post_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity __p = getProject(project);
      // Unlike PUT, the field must already exist and no prototype lookup happens, so this endpoint
      // cannot change which prototype the field uses.
      Entity __f = getField(__p, customFieldName, true);
      if (emptyFieldText != null) {
        PrimitiveAssociationSemantics.set(__f, "nullValueText", emptyFieldText, String.class);
      }
      ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__f, "ProjectCustomField")).setAdditionalParameters(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()), __f);
      // The field name is given as both old and new name because this endpoint never renames.
      return ResponseUtil.updated(RestAdminUrls.getProjectCustomFieldUrl(project, customFieldName), customFieldName, customFieldName);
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
  @Path("/{customFieldName}")
  public Response delete_CustomFieldName(@PathParam("project") final String project, @PathParam("customFieldName") final String customFieldName) {
    final boolean __tranSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession __stateSession = DnqUtils.beginTransientSession("delete_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
      Entity __p = getProject(project);
      Entity __f = getField(__p, customFieldName, true);
      // Any issue holding a value for this field blocks deletion: one such issue gives size 1 > 0,
      // so the response is 412 with the message in its entity tag and nothing is removed.
      if (QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(__f, "ProjectCustomField")).getIssuesWithValues(__f)) > 0) {
        return Response.status(Response.Status.PRECONDITION_FAILED).tag("Custom field has usages. Can't delete it").build();
      }
      // Removal is handed to ResponseUtil.deleted, which receives the field entity itself.
      return ResponseUtil.deleted(__f);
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

  // Shared by every endpoint; the true flag sends an unknown short name through assertExist's
  // must-exist path.
  private Entity getProject(String shortName) {
    Entity p = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", p, shortName, true);
    return p;
  }

  // Used only by PUT, to find the global prototype whose name matches the path segment.
  private Entity getPrototype(String name) {
    Entity p = CustomFieldPrototypeImpl.findPrototype(name);
    ResponseUtil.assertExist("Project", p, name, true);
    return p;
  }

  // Walks the project's to-many fields link, typed as ProjectCustomField, and keeps the first
  // whose prototype link points at a CustomFieldPrototype with the given name. shouldExists is
  // true for reads, updates and deletes and false before creation.
  private Entity getField(Entity project, String name, boolean shouldExists) {
    Entity f = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", name), "CustomFieldPrototype")));
    ResponseUtil.assertExist("Project custom field", f, name, shouldExists);
    return f;
  }
}
