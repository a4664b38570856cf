/*
 * Serves REST endpoints under /admin/customfield/bundle that list, read, create, rename and delete
 * enumeration bundles and the named values inside them. Every endpoint opens a transient store
 * session if none is active and runs the login check. Endpoints that write also run the
 * admin-or-create-project check. Entities are looked up through getBundle and getField and
 * converted to EnumFieldBundleRef, EnumFieldBundle or EnumField for XML/JSON output. Writes go
 * straight to entities inside the session, and the session is committed in finally only when the
 * endpoint opened it. Bundle names are matched store-wide, while value names are matched only
 * among one bundle's children.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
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

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/bundle")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminCustomfieldBundleResource implements RestResource {

  @GET
  @Path("")
  public List<EnumFieldBundleRef> get() {
    // The session belongs to this method only if none was active on entry; a nested call reuses
    // the caller's session and leaves abort and commit to that caller.
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // Maps every EnumFieldsBundle entity to a name-and-URL reference and collects them into an
      // ArrayList while the session is still open.
      return ListSequence.fromListWithValues(new ArrayList<EnumFieldBundleRef>(), Sequence.fromIterable((Iterable<Entity>) QueryOperations.queryGetAll("EnumFieldsBundle")).select(new ISelector<Entity, EnumFieldBundleRef>(){
        public EnumFieldBundleRef select(Entity __dnq_elem__) {
          return new EnumFieldBundleRef(__dnq_elem__);
        }
      }));
    } catch (Throwable __dnq_ex__) {
      // Only a session this method began is aborted; checked exceptions are wrapped in
      // RuntimeException below so the endpoint signature stays unchecked.
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      // The commit runs in finally, after the return value has already been built from the
      // entities.
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @GET
  @Path("/{bundleName}")
  public EnumFieldBundle get_BundleName(@PathParam("bundleName") final String bundleName) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("get_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // true demands that the bundle exist; the EnumFieldBundle is built before the session closes
      // because its constructor reads entity properties.
      final Entity bundle = getBundle(bundleName, true);
      return new EnumFieldBundle(bundle);
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @PUT
  @Path("")
  @Consumes({MediaType.APPLICATION_XML})
  public Response put(final EnumFieldBundle bundle) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("put_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // Called with false ahead of creation, so the lookup checks that no bundle already carries
      // the requested name.
      getBundle(bundle.getName(), false);
      final Entity enumBundle = EnumFieldsBundleImpl.constructor(bundle.getName());
      // A mutable int wrapper lets the anonymous visitor advance the counter, so values get
      // indexes in request order: [Low, Normal, High] become 0, 1 and 2.
      final Wrappers._int index = new Wrappers._int(0);
      ListSequence.fromList(bundle.getValue()).visitAll(new IVisitor<EnumField>(){
        public void visit(EnumField field) {
          Entity en = EnumFieldImpl.constructor(index.value++, field.getValue(), enumBundle);
          PrimitiveAssociationSemantics.set(en, "description", field.getDescription(), String.class);
          // A missing colorIndex is stored as 0, which EnumField later reports back as no color
          // index at all.
          PrimitiveAssociationSemantics.set(en, "colorIndex", ((field.getColorIndex() != null ? field.getColorIndex() : 0)), Integer.class);
        }
      });
      return ResponseUtil.created(RestUtil.getRestUrl(enumBundle));
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") final String bundleName, @QueryParam("newName") final String value) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("post_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // The bundle must exist before the newName query parameter is handed to
      // ResponseUtil.isRequired.
      final Entity bundle = getBundle(bundleName, true);
      ResponseUtil.isRequired("newName", value);
      String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
      // The uniqueness check is skipped when the name is unchanged, because getBundle(value,
      // false) would otherwise find this very bundle. For example, renaming Priority to Priority
      // leaves the entity alone and still reports an update from Priority to Priority.
      if (notEqualBundleName(value, oldName)) {
        getBundle(value, false);
        PrimitiveAssociationSemantics.set(bundle, "name", value, String.class);
      }
      return ResponseUtil.updated(RestUtil.getRestUrl(bundle), oldName, value);
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") final String bundleName) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("delete_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      // Only the lookup happens here; the found bundle is passed to ResponseUtil.deleted, which
      // produces the response.
      return ResponseUtil.deleted(bundle);
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @GET
  @Path("/{bundleName}/{fieldValue}")
  public EnumField get_BundleNameFieldValue(@PathParam("bundleName") final String bundleName, @PathParam("fieldValue") final String fieldValue) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("get_BundleNameFieldValue_0");
    try {
      IsLoggedInSecurityConstraint.check();
      final Entity bundle = getBundle(bundleName, true);
      // The bundle is resolved first so that the value is searched only among that bundle's
      // children.
      return new EnumField(getField(bundle, fieldValue, true));
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @PUT
  @Path("/{bundleName}/{fieldValue}")
  @Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response put_BundleNameFieldValue(@PathParam("bundleName") final String bundleName, @PathParam("fieldValue") final String fieldValue, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("put_BundleNameFieldValue_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      // Called with false so that a name already present in this bundle is not added twice; names
      // in other bundles do not count.
      getField(bundle, fieldValue, false);
      // The current child count becomes the new value's index, which appends it after the existing
      // values: a bundle holding three values gives the new one index 3.
      Entity enumField = EnumFieldImpl.constructor(((int) AssociationSemantics.getToManySize(bundle, "children")), fieldValue, bundle);
      PrimitiveAssociationSemantics.set(enumField, "description", description, String.class);
      PrimitiveAssociationSemantics.set(enumField, "colorIndex", ((colorIndex != null ? colorIndex : 0)), Integer.class);
      // The created URL comes from getUrl, built from the bundle and value names, not from
      // RestUtil as for bundles.
      return ResponseUtil.created(getUrl(enumField));
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @POST
  @Path("/{bundleName}/{fieldValue}")
  public Response post_BundleNameFieldValue(@PathParam("bundleName") final String bundleName, @PathParam("fieldValue") final String fieldValue, @QueryParam("newValue") final String newValue, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("post_BundleNameFieldValue_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      final Entity bundle = getBundle(bundleName, true);
      Entity field = getField(bundle, fieldValue, true);
      // description and colorIndex change only when their query parameters are present, so
      // omitting a parameter keeps the stored value.
      if (description != null) {
        PrimitiveAssociationSemantics.set(field, "description", description, String.class);
      }
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
      }
      String oldValue = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
      // A null or empty newValue means no rename; the duplicate check runs only for a real change,
      // for the same reason as in post_BundleName.
      if (StringUtils.isNotEmpty(newValue) && notEqualFieldValue(newValue, oldValue)) {
        getField(bundle, newValue, false);
        PrimitiveAssociationSemantics.set(field, "name", newValue, String.class);
      }
      // newValue is reported as given, even when it was empty and no rename took place.
      return ResponseUtil.updated(getUrl(field), oldValue, newValue);
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  @DELETE
  @Path("/{bundleName}/{fieldValue}")
  public Response delete_BundleNameFieldValue(@PathParam("bundleName") final String bundleName, @PathParam("fieldValue") final String fieldValue) {
    boolean __dnq_needCommit__ = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession __dnq_transSession__ = DnqUtils.beginTransientSession("delete_BundleNameFieldValue_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      Entity field = getField(bundle, fieldValue, true);
      // Both lookups must succeed before the field is passed to ResponseUtil.deleted for the
      // response.
      return ResponseUtil.deleted(field);
    } catch (Throwable __dnq_ex__) {
      if (__dnq_needCommit__) {
        TransientStoreUtil.abort(__dnq_ex__, __dnq_transSession__);
      }
      if (__dnq_ex__ instanceof RuntimeException) {
        throw (RuntimeException) __dnq_ex__;
      }
      throw new RuntimeException(__dnq_ex__);
    } finally {
      if (__dnq_needCommit__) {
        TransientStoreUtil.commit(__dnq_transSession__);
      }
    }
  }

  // Takes the first EnumFieldsBundle in the whole store whose name equals bundleName. shouldExist
  // tells ResponseUtil.assertExist which outcome is expected: callers pass true before reading or
  // changing a bundle, and false before creating or renaming one.
  private Entity getBundle(String bundleName, boolean shouldExist) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Enum bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  private Entity getField(Entity bundle, String fieldValue, boolean shouldExists) {
    // Narrows the query to the bundle's children association, matches on the name property, and
    // casts the first hit to EnumField before passing it with shouldExists to
    // ResponseUtil.assertExist.
    Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children")), "Field", new PropertyEqual("name", fieldValue))), "EnumField");
    ResponseUtil.assertExist("Enum bundle value", field, fieldValue, shouldExists);
    return field;
  }

  // Builds the path admin/customfield/bundle/{bundle}/{value} from the owning bundle's name and
  // the field's own name, so bundle Priority and value High give .../bundle/Priority/High, the
  // same shape the per-value endpoints accept.
  private UrlUtil.Url getUrl(Entity enumField) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "bundle", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(enumField, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(enumField, "name", String.class, null)));
  }

  // Null-safe inequality: two nulls count as equal, a null against a string counts as different,
  // and otherwise equals decides.
  private static boolean notEqualBundleName(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  // The same null-safe comparison as notEqualBundleName, used for value renames.
  private static boolean notEqualFieldValue(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
