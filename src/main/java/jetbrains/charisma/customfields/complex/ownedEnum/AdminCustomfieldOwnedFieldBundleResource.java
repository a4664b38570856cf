/*
 * Serves a REST admin API, under /admin/customfield/ownedFieldBundle, for listing, reading,
 * creating, renaming and deleting owned-field bundles and the named fields inside each bundle.
 * Replies are XML or JSON; bulk create reads an XML body. Every endpoint wraps its work in a
 * transient store session, checks that the caller is logged in, and adds the
 * admin-or-create-project check where it writes. Lookups go through getBundle, getOwnedField and
 * getUser, which hand each result to ResponseUtil.assertExist with a flag saying whether the
 * entity must be present or the name must still be free. Any failure aborts a session this method
 * began and is rethrown unchecked.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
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
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/ownedFieldBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldOwnedFieldBundleResource implements RestResource {
  @GET
  @Path("")
  public List<OwnedFieldBundleRef> get() {
    // Records whether a session was already current before this call; only when none was does this
    // method abort or commit, so an outer caller's session is left for that caller to finish.
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // Wraps every OwnedFieldBundle entity in a lightweight ref; the result is an empty list when
      // no bundles exist.
      return ListSequence.fromListWithValues(new ArrayList<OwnedFieldBundleRef>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("OwnedFieldBundle"))).select(new ISelector<Entity, OwnedFieldBundleRef>() {
        public OwnedFieldBundleRef select(Entity it) {
          return new OwnedFieldBundleRef(it);
        }
      }));
    } catch (Throwable e) {
      // Checked throwables are wrapped in RuntimeException so the method needs no throws clause,
      // while runtime exceptions pass through unchanged.
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{bundleName}")
  public OwnedFieldBundleBean get_BundleName(@PathParam("bundleName") final String bundleName) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // Passing true makes an unknown bundle name go through assertExist before any bean is built.
      return new OwnedFieldBundleBean(this.getBundle(bundleName, true));
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @PUT
  @Path("")
  @Consumes("application/xml")
  public Response put(final OwnedFieldBundleBean bundleBean) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("put_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // Passing false checks that no bundle already uses this name, so a duplicate name is caught
      // before the new bundle entity is constructed.
      this.getBundle(bundleBean.getName(), false);
      final Entity bundle = OwnedFieldBundleImpl.constructor(bundleBean.getName());
      ListSequence.fromList(((List<OwnedFieldBean>) bundleBean.getOwnedField())).visitAll(new IVisitor<OwnedFieldBean>() {
        public void visit(OwnedFieldBean bean) {
          // Fields created in bulk all get ordinal 0, unlike put_BundleNameFieldName, which
          // appends after the highest ordinal.
          Entity ownedField = OwnedFieldImpl.constructor(bundle, bean.getValue(), 0);
          // getUser returns null for a null login, so a field sent without an owner is linked to
          // no user, while an unknown login is passed to assertExist as a required user.
          DirectedAssociationSemantics.setToOne(ownedField, "owner", AdminCustomfieldOwnedFieldBundleResource.this.getUser(bean.getOwner()));
          PrimitiveAssociationSemantics.set(ownedField, "description", bean.getDescription(), String.class);
          Integer colorIndex = bean.getColorIndex();
          // A missing color index is stored as 0; OwnedFieldBean reads 0 back as null, so the
          // field later serialises with no colorIndex attribute.
          PrimitiveAssociationSemantics.set(ownedField, "colorIndex", (colorIndex == null ? 0 : colorIndex), Integer.class);
        }
      });
      return ResponseUtil.created(RestUtil.getRestUrl(bundle));
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") final String bundleName, @QueryParam("newName") final String newName) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("post_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity ownedFieldBundle = this.getBundle(bundleName, true);
      // The bundle lookup runs first, so an unknown bundle is reported before a missing newName.
      ResponseUtil.isRequired("newName", newName);
      String oldName = (String) PrimitiveAssociationSemantics.get(ownedFieldBundle, "name", String.class, null);
      // Skips the clash check when the name is unchanged; posting newName "A" to bundle "A" would
      // otherwise find the bundle itself and fail the free-name check.
      if (isNotEqualBundleName(newName, oldName)) {
        getBundle(newName, false);
        PrimitiveAssociationSemantics.set(ownedFieldBundle, "name", newName, String.class);
      }
      // The old and new names are both passed, even when no rename took place.
      return ResponseUtil.updated(RestUtil.getRestUrl(ownedFieldBundle), oldName, newName);
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") final String bundleName) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("delete_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // The bundle must exist; its entity is handed to ResponseUtil.deleted.
      return ResponseUtil.deleted(this.getBundle(bundleName, true));
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{bundleName}/{fieldName}")
  public OwnedFieldBean get_BundleNameFieldName(@PathParam("bundleName") final String bundleName, @PathParam("fieldName") final String fieldName) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_BundleNameFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // Resolves the bundle first, then looks for the field only among that bundle's elements.
      return new OwnedFieldBean(getOwnedField(getBundle(bundleName, true), fieldName, true));
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @PUT
  @Path("/{bundleName}/{fieldName}")
  public Response put_BundleNameFieldName(@PathParam("bundleName") final String bundleName, @PathParam("fieldName") final String fieldName, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex, @QueryParam("login") final String login) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("put_BundleNameFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      final Entity bundle = getBundle(bundleName, true);
      // The field name must be free within this bundle only; the same name in another bundle does
      // not clash, because getOwnedField searches one bundle's elements.
      this.getOwnedField(bundle, fieldName, false);
      // Appends the field after the bundle's existing ones: a highest ordinal of 4 gives the new
      // field ordinal 5.
      final Entity field = OwnedFieldImpl.constructor(bundle, fieldName, (((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1));
      // Owner and color index are set only when given, but the description is written even when
      // the query parameter is absent, storing null.
      if (login != null) {
        DirectedAssociationSemantics.setToOne(field, "owner", getUser(login));
      }
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
      }
      return ResponseUtil.created(this.getUrl(field));
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @POST
  @Path("/{bundleName}/{fieldName}")
  public Response post_BundleNameFieldName(@PathParam("bundleName") final String bundleName, @PathParam("fieldName") final String fieldName, @QueryParam("newName") final String newName, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex, @QueryParam("newOwner") final String newOwner) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("post_BundleNameFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = this.getBundle(bundleName, true);
      Entity field = this.getOwnedField(bundle, fieldName, true);
      // A null newOwner leaves the current owner untouched; an unknown login is passed to
      // assertExist as a required user.
      if (newOwner != null) {
        DirectedAssociationSemantics.setToOne(field, "owner", getUser(newOwner));
      }
      String oldName = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
      // A null or empty newName keeps the current name, and an unchanged name skips the clash
      // check that would otherwise find this same field.
      if (StringUtils.isNotEmpty(newName) && isNotEqualFieldName(oldName, newName)) {
        this.getOwnedField(bundle, newName, false);
        PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
      }
      // Each remaining property changes only when its parameter is present, so a POST carrying
      // only newOwner changes nothing else.
      if (description != null) {
        PrimitiveAssociationSemantics.set(field, "description", description, String.class);
      }
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
      }
      // The URL is built after any rename, so it carries the field's new name.
      return ResponseUtil.updated(getUrl(field), oldName, newName);
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @DELETE
  @Path("/{bundleName}/{fieldName}")
  public Response delete_BundleNameFieldName(@PathParam("bundleName") final String bundleName, @PathParam("fieldName") final String fieldName) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("delete_BundleNameFieldName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // Both the bundle and the field inside it must exist before the field is handed to
      // ResponseUtil.deleted.
      return ResponseUtil.deleted(this.getOwnedField(this.getBundle(bundleName, true), fieldName, true));
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Takes the first OwnedFieldBundle whose name equals bundleName; callers pass true when the
  // bundle must be present and false when the name is about to be taken.
  private Entity getBundle(String bundleName, boolean shouldExist) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "OwnedFieldBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Owned field bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  // A null login gives null without a query, letting callers clear or skip the owner; any other
  // login must match a User.
  private Entity getUser(String name) {
    if (name == null) {
      return null;
    }
    Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", name)));
    ResponseUtil.assertExist("Field owner", user, name, true);
    return user;
  }

  // Queries only the elements of the given bundle, so a field name is looked up per bundle rather
  // than across all owned fields.
  private Entity getOwnedField(Entity bundle, String fieldName, boolean shouldExist) {
    Entity field = QueryOperations.getFirst(QueryOperations.query((Iterable<Entity>)((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "OwnedFieldBundle")).getElements(bundle), "OwnedField", new PropertyEqual("name", fieldName)));
    ResponseUtil.assertExist("Owned field", field, fieldName, shouldExist);
    return field;
  }

  // Builds admin/customfield/ownedFieldBundle/<bundle name>/<field name> from the field's bundle
  // link and its own name, the same path that get_BundleNameFieldName serves.
  private UrlUtil.Url getUrl(Entity field) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "ownedFieldBundle", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null), (String)PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
  }

  // Null-safe inequality: two nulls count as equal, while null against "x" counts as unequal.
  private static boolean isNotEqualBundleName(final Object op1, final Object op2) {
    return op1 != null ? !op1.equals(op2) : op1 != op2;
  }

  // Same null-safe inequality, used for field names.
  private static boolean isNotEqualFieldName(final Object op1, final Object op2) {
    return op1 != null ? !op1.equals(op2) : op1 != op2;
  }
}
