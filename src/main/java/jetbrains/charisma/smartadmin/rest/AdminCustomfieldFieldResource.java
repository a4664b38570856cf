/*
 * Serves REST endpoints under /admin/customfield/field that list, read, create, update and delete
 * custom field prototypes stored as entities. Each handler joins the thread's transient session,
 * or opens its own, and checks that the caller is logged in; write handlers also run the
 * admin-or-create-project constraint. Handlers find a prototype by name through
 * getCustomFieldPrototype. Create and update derive both permissions from the private flag, then
 * pass all query parameters, reduced to single values, to the field type's setDefaults.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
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
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@Path("/admin/customfield/field")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldFieldResource implements RestResource {
  // Lists every CustomFieldPrototype entity without filtering or paging, one reference object per
  // entity.
  @GET
  @Path("")
  public List<CustomFieldPrototypeRef> get() {
    // ownSession is true only when no session was bound before this call, and only then does this
    // method abort or commit, so a caller's enclosing session stays under the caller's control.
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // The references are collected into a new ArrayList inside the try block, so the list is
      // built before the finally block commits.
      return ListSequence.fromListWithValues(new ArrayList<CustomFieldPrototypeRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).select(new ISelector<Entity, CustomFieldPrototypeRef>() {
        public CustomFieldPrototypeRef select(Entity it) {
          return new CustomFieldPrototypeRef(it);
        }
      }));
    } catch (Throwable t) {
      // Runtime exceptions are rethrown unchanged; any other Throwable is wrapped, so the method
      // needs no throws clause.
      if (ownSession) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      // The finally block runs on success and after an abort alike; it commits only a session
      // opened here.
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }


  // Returns the full bean for one prototype; shouldExist true makes assertExist reject a name with
  // no prototype.
  @GET
  @Path("/{customFieldName}")
  public CustomFieldPrototypeBean get_CustomFieldName(@PathParam(value = "customFieldName") String customFieldName) {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      return new CustomFieldPrototypeBean(getCustomFieldPrototype(customFieldName, true));
    } catch (Throwable t) {
      if (ownSession) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }


  // Creates a prototype. Missing primitive boolean query parameters arrive as false, so a bare PUT
  // makes a public field that is hidden by default and not auto-attached.
  @PUT
  @Path("/{customFieldName}")
  public Response put_CustomFieldName(@PathParam(value = "customFieldName") String customFieldName, @QueryParam(value = "type") final String type, @QueryParam(value = "isPrivate") boolean isPrivate, @QueryParam(value = "visibleByDefault") boolean visibleByDefault, @QueryParam(value = "autoAttached") boolean autoAttached, @QueryParam(value = "typeName") final String typeName, @Context UriInfo uriInfo) {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

      // Trimming comes before the existence check and construction, so " Priority " and "Priority"
      // name the same field.
      String name = StringUtils.trim(customFieldName);
      // Called only for its assertExist check with shouldExist false; the returned entity is
      // discarded.
      getCustomFieldPrototype(name, false);
      CustomFieldType cType;
      // type wins over typeName. For example, ?type=enum&typeName=string resolves "enum"; if both
      // are absent, getType looks for a type whose name is null.
      if (type != null) {
        cType = getType(type);
      } else {
        cType = getType(typeName);
      }

      Entity prototype = CustomFieldPrototypeImpl.constructor(name, cType);
      // isPrivate true gives PRIVATE_READ_ISSUE and PRIVATE_UPDATE_ISSUE; false gives READ_ISSUE
      // and UPDATE_ISSUE.
      DirectedAssociationSemantics.setToOne(prototype, "readPermission", (isPrivate ? PermissionImpl.PRIVATE_READ_ISSUE.get() : PermissionImpl.READ_ISSUE.get()));
      DirectedAssociationSemantics.setToOne(prototype, "writePermission", (isPrivate ? PermissionImpl.PRIVATE_UPDATE_ISSUE.get() : PermissionImpl.UPDATE_ISSUE.get()));
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", visibleByDefault, Boolean.class);
      PrimitiveAssociationSemantics.set(prototype, "autoAttached", autoAttached, Boolean.class);
      // Every query parameter reaches setDefaults, including the ones read above, so type-specific
      // settings travel in the same query string.
      cType.setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()));

      // The Location URL is built from the trimmed name.
      return ResponseUtil.created(RestAdminUrls.getCustomFieldUrl(name));
    } catch (Throwable t) {
      if (ownSession) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }


  // Updates a prototype in place. Boxed Boolean parameters arrive as null when absent, so each
  // flag is changed only when sent.
  @POST
  @Path("/{customFieldName}")
  public Response post_CustomFieldName(@PathParam(value = "customFieldName") String customFieldName, @QueryParam(value = "newName") String newName, @QueryParam(value = "isPrivate") Boolean isPrivate, @QueryParam(value = "visibleByDefault") Boolean visibleByDefault, @QueryParam(value = "autoAttached") Boolean autoAttached, @Context UriInfo uriInfo) {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

      newName = StringUtils.trim(newName);
      Entity prototype = getCustomFieldPrototype(customFieldName, true);

      if (isPrivate != null) {
        DirectedAssociationSemantics.setToOne(prototype, "readPermission", (isPrivate ? PermissionImpl.PRIVATE_READ_ISSUE.get() : PermissionImpl.READ_ISSUE.get()));
        DirectedAssociationSemantics.setToOne(prototype, "writePermission", (isPrivate ? PermissionImpl.PRIVATE_UPDATE_ISSUE.get() : PermissionImpl.UPDATE_ISSUE.get()));
      }

      if (visibleByDefault != null) {
        PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", visibleByDefault, Boolean.class);
      }

      if (autoAttached != null) {
        PrimitiveAssociationSemantics.set(prototype, "autoAttached", autoAttached, Boolean.class);
      }

      // The old name is read before any rename so that the response can report both names.
      String oldName = (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
      // A rename happens only for a non-empty trimmed newName that differs from the current name.
      // A blank newName or the current name skips the uniqueness check rather than failing it.
      if (StringUtils.isNotEmpty(newName) && isNotEqual(newName, oldName)) {
        getCustomFieldPrototype(newName, false);
        PrimitiveAssociationSemantics.set(prototype, "name", newName, String.class);
      }
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()));

      // The URL uses the name read back after the possible rename. The prototype's own type has
      // just re-applied its defaults from the query parameters.
      return ResponseUtil.updated(RestAdminUrls.getCustomFieldUrl((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)), oldName, newName);
    } catch (Throwable t) {
      if (ownSession) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }


  @DELETE
  @Path("/{customFieldName}")
  public Response delete_CustomFieldName(@PathParam(value = "customFieldName") String customFieldName) {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_CustomFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

      // The prototype must exist; ResponseUtil.deleted receives the entity itself and builds the
      // response from it.
      return ResponseUtil.deleted(getCustomFieldPrototype(customFieldName, true));
    } catch (Throwable t) {
      if (ownSession) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }


  // Looks up by the exact name given and hands the result to assertExist. It returns whatever
  // findPrototype found, so callers passing false ignore the value.
  private Entity getCustomFieldPrototype(String customFieldName, boolean shouldExist) {
    Entity fieldPrototype = CustomFieldPrototypeImpl.findPrototype(customFieldName);
    ResponseUtil.assertExist("Custom field prototype", fieldPrototype, customFieldName, shouldExist);
    return fieldPrototype;
  }

  // Scans the types registered with the customTypesManager bean and takes the first whose name
  // equals typeName exactly, case-sensitively; assertExist with true rejects no match.
  private CustomFieldType getType(final String typeName) {
    CustomFieldType cType = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).findFirst(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return isEqual(it.getName(), typeName);
      }
    });
    ResponseUtil.assertExist("Custom field type", cType, typeName, true);
    return cType;
  }


  // Null-safe inequality: isNotEqual("A", null) is true and isNotEqual(null, null) is false.
  private static boolean isNotEqual(Object first, Object second) {
    return !((first != null ? first.equals(second) : first == second));
  }

  // Null-safe equality: two nulls are equal, and null never equals a non-null value.
  private static boolean isEqual(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
