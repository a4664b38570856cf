/*
 * Serves the REST endpoints under /admin/customfield/versionBundle for listing, reading, creating,
 * renaming and deleting version bundles and the versions inside one bundle. Every endpoint runs
 * the same frame: it opens a transient store session, runs its security checks and its work inside
 * it, and commits or aborts only a session it opened itself. Lookups go through getBundle and
 * getVersion, which query by name and pass the result with an expectation flag to
 * ResponseUtil.assertExist. A read or change asks for an existing entity, while a create or rename
 * first asks that the target name is absent. Data travels in and out as ProjectVersionBundleBean
 * and ProjectVersionBean.
 */
package jetbrains.charisma.customfields.complex.version;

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
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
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
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

/**
 * Resource for management of bundles (groups) of versions.
 * Provides capabilities to GET, PUT (create), POST (modify) and DELETE bundles by bundle name,
 * and the same operations for single versions inside a bundle.
 */
@Path("/admin/customfield/versionBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldVersionBundleResource implements RestResource {

  /**
   * Get all bundles of versions.
   *
   * @return List of available bundles
   */
  @GET
  @Path("")
  public List<ProjectVersionBundleRef> get() {
    // newSession is true only when no transient session is open on entry, and only then does this
    // method commit or abort, so a caller that already holds a session keeps control of it.
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      // The login check sits inside the try, so a failed check also goes through the abort path
      // below.
      IsLoggedInSecurityConstraint.check();
      // All ProjectVersionsBundle entities are copied into a new ArrayList, each wrapped as
      // ProjectVersionBundleRef, while the session is still open; a store with no bundles yields
      // an empty list.
      return ListSequence.fromListWithValues(new ArrayList<ProjectVersionBundleRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("ProjectVersionsBundle")).select(new ISelector<Entity, ProjectVersionBundleRef>() {
        public ProjectVersionBundleRef select(Entity it) {
          return new ProjectVersionBundleRef(it);
        }
      }));
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      // Runtime exceptions are rethrown unchanged; any other Throwable, including checked
      // exceptions, is wrapped in a RuntimeException so the JAX-RS method signature needs no
      // throws clause.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Get single bundle by name.
   *
   * @param bundleName Name of the bundle
   * @return Bundle bean
   */
  @GET
  @Path("/{bundleName}")
  public ProjectVersionBundleBean get_BundleName(@PathParam("bundleName") final String bundleName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // getBundle is called with true, so the named bundle must exist before it is wrapped into a
      // bean.
      return new ProjectVersionBundleBean(getBundle(bundleName, true));
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Create bundle of versions.
   *
   * @param bundleBean Bundle bean which contains bundle name and versions available in bundle
   * @return Url of created bundle
   */
  @PUT
  @Path("")
  @Consumes("application/xml")
  public Response put(final ProjectVersionBundleBean bundleBean) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // Creating needs both a logged-in user and the admin-or-create-project constraint, whereas
      // the GET endpoints only check the login.
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

      String bundleName = bundleBean.getName();
      // Passed false, so this lookup checks that no bundle already has this name before a new one
      // is constructed.
      getBundle(bundleName, false);
      final Entity bundle = ProjectVersionsBundleImpl.constructor(bundleName);
      // The counter passes each version's position in the request list as the first argument of
      // ProjectVersionImpl.constructor, so three beans receive 0, 1 and 2 in list order; a wrapper
      // is needed because the anonymous visitor cannot assign a local variable.
      final Wrappers._int counter = new Wrappers._int(0);
      ListSequence.fromList(bundleBean.getVersion()).visitAll(new IVisitor<ProjectVersionBean>() {
        public void visit(ProjectVersionBean bean) {
          Entity version = ProjectVersionImpl.constructor(counter.value++, bean.getValue(), bundle);
          PrimitiveAssociationSemantics.set(version, "description", bean.getDescription(), String.class);
          PrimitiveAssociationSemantics.set(version, "releaseDate", bean.getReleaseDate());
          PrimitiveAssociationSemantics.set(version, "released", bean.getReleased(), Boolean.class);
          PrimitiveAssociationSemantics.set(version, "archived", bean.getArchived(), Boolean.class);
          PrimitiveAssociationSemantics.set(version, "colorIndex", bean.getColorIndex(), Integer.class);
        }
      });
      // The Created response carries the REST URL of the newly constructed bundle.
      return ResponseUtil.created(RestUtil.getRestUrl(bundle));
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Modify existing bundle.
   *
   * @param bundleName Name of bundle to find
   * @param newName    New name
   * @return Url of modified bundle
   */
  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") final String bundleName, @QueryParam("newName") final String newName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

      final Entity bundle = getBundle(bundleName, true);
      // The bundle is looked up before newName is required, so an unknown bundle is reported ahead
      // of a missing parameter.
      ResponseUtil.isRequired("newName", newName);
      String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
      // isDifferent compares null-safely; when newName equals the current name there is no
      // uniqueness lookup and no write, but the response is still built with both names.
      if (isDifferent(newName, oldName)) {
        // Only a changed name is checked against other bundles, so keeping a bundle's own name
        // never collides with itself.
        getBundle(newName, false);
        PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
      }
      return ResponseUtil.updated(RestUtil.getRestUrl(bundle), oldName, newName);
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Delete existing bundle
   *
   * @param bundleName Name of bundle to find
   * @return Response for the deleted bundle
   */
  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") final String bundleName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // The bundle must exist; the found entity is handed to ResponseUtil.deleted to build the
      // response.
      return ResponseUtil.deleted(getBundle(bundleName, true));
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Get single version in bundle
   *
   * @param bundleName  Bundle Name
   * @param versionName Version name
   * @return Version bean
   */
  @GET
  @Path("/{bundleName}/{versionName}")
  public ProjectVersionBean get_BundleNameVersionName(@PathParam("bundleName") final String bundleName, @PathParam("versionName") final String versionName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_BundleNameVersionName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // The bundle is resolved first and the version is searched only among that bundle's
      // children, so a version name is looked up per bundle.
      return new ProjectVersionBean(getVersion(getBundle(bundleName, true), versionName, true));
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Create new version into existing bundle.
   *
   * @param bundleName  Name of Bundle
   * @param versionName Name of Version
   * @param description Version description
   * @param colorIndex  Version colorIndex
   * @param releaseDate Release Date of version (as long)
   * @param released    True if version was released
   * @param archived    True if version is archived
   * @return Url of created version
   */
  @PUT
  @Path("/{bundleName}/{versionName}")
  public Response put_BundleNameVersionName(@PathParam("bundleName") final String bundleName, @PathParam("versionName") final String versionName, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex, @QueryParam("releaseDate") final Long releaseDate, @QueryParam("released") final boolean released, @QueryParam("archived") final boolean archived) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_BundleNameVersionName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      // Passed false: within this bundle the version name must not already be taken.
      getVersion(bundle, versionName, false);
      // The first constructor argument is the bundle's child count, read before the new version is
      // constructed; a bundle holding 4 versions passes 4.
      final Entity version = ProjectVersionImpl.constructor((int) AssociationSemantics.getToManySize(bundle, "children"), versionName, bundle);
      PrimitiveAssociationSemantics.set(version, "description", description, String.class);
      PrimitiveAssociationSemantics.set(version, "releaseDate", releaseDate);
      // released and archived are primitive query parameters, so an absent parameter arrives as
      // false and is stored as false.
      PrimitiveAssociationSemantics.set(version, "released", released, Boolean.class);
      PrimitiveAssociationSemantics.set(version, "archived", archived, Boolean.class);
      // colorIndex is written only when supplied; without it this method leaves the property
      // untouched.
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(version, "colorIndex", colorIndex, Integer.class);
      }
      // getUrl builds the version URL from the bundle name and version name stored on the entity.
      return ResponseUtil.created(getUrl(version));
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Modify existing version in bundle.
   *
   * @param bundleName  Name of Bundle
   * @param versionName Name of Version
   * @param newName     (Optional) New name of Version
   * @param description (Optional) Version description
   * @param colorIndex  (Optional) Version colorIndex
   * @param releaseDate (Optional) Release Date of version (as long)
   * @param released    (Optional) True if version was released
   * @param archived    (Optional) True if version is archived
   * @return Url of modified version
   */
  @POST
  @Path("/{bundleName}/{versionName}")
  public Response post_BundleNameVersionName(@PathParam("bundleName") final String bundleName, @PathParam("versionName") final String versionName, @QueryParam("newName") final String newName, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex, @QueryParam("releaseDate") final Long releaseDate, @QueryParam("released") final Boolean released, @QueryParam("archived") final Boolean archived) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_BundleNameVersionName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

      Entity bundle = getBundle(bundleName, true);
      final Entity version = getVersion(bundle, versionName, true);
      // Each attribute is overwritten only when its parameter carries a value: an empty or absent
      // description, a null releaseDate and null Boolean or Integer parameters leave the stored
      // values as they were, so this endpoint cannot clear them.
      if (StringUtils.isNotEmpty(description)) {
        PrimitiveAssociationSemantics.set(version, "description", description, String.class);
      }
      // This comparison against null succeeds only for a non-null releaseDate, which makes the
      // release date optional here.
      if (DateTimeOperations.compare(releaseDate, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        PrimitiveAssociationSemantics.set(version, "releaseDate", releaseDate);
      }
      if (released != null) {
        PrimitiveAssociationSemantics.set(version, "released", released, Boolean.class);
      }
      if (archived != null) {
        PrimitiveAssociationSemantics.set(version, "archived", archived, Boolean.class);
      }
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(version, "colorIndex", colorIndex, Integer.class);
      }
      // oldName is read after the other attributes are written but before any rename, so the
      // response reports the name the version had on entry.
      String oldName = (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null);
      // A rename needs a non-empty newName that differs from the current name; only then is the
      // new name checked as free inside the same bundle.
      if (StringUtils.isNotEmpty(newName) && isDifferentValue(newName, oldName)) {
        getVersion(bundle, newName, false);
        PrimitiveAssociationSemantics.set(version, "name", newName, String.class);
      }
      // getUrl runs after the rename, so the returned URL already uses the new version name;
      // newName is passed on as given, even when it was empty and ignored.
      return ResponseUtil.updated(getUrl(version), oldName, newName);
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Remove version by name from bundle
   *
   * @param bundleName  Bundle name
   * @param versionName Version name
   * @return Response for the deleted version
   */
  @DELETE
  @Path("/{bundleName}/{versionName}")
  public Response delete_BundleNameVersionName(@PathParam("bundleName") final String bundleName, @PathParam("versionName") final String versionName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_BundleNameVersionName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // Both lookups demand existence, and a missing bundle is reported before the version is
      // searched.
      return ResponseUtil.deleted(getVersion(getBundle(bundleName, true), versionName, true));
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Searches all ProjectVersionsBundle entities for one whose name equals bundleName, takes the
  // first match or null, and passes it with shouldExist to ResponseUtil.assertExist; the found
  // value is returned whichever way the flag was set.
  private Entity getBundle(String bundleName, boolean shouldExist) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "ProjectVersionsBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Version bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  private Entity getVersion(Entity bundle, String versionName, boolean shouldExist) {
    // The bundle's children are queried as type Field and filtered by name, and the first match is
    // cast to ProjectVersion, so names resolve only within the given bundle.
    Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children")), "Field", new PropertyEqual("name", versionName))), "ProjectVersion");
    ResponseUtil.assertExist("Version", field, versionName, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(Entity version) {
    // Builds admin/customfield/versionBundle/<bundle name>/<version name> from the version's
    // bundle association and its name as stored at call time.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "versionBundle", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(version, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null)));
  }

  // Null-safe inequality: two nulls count as equal, one null and one value differ, otherwise
  // equals decides; for example null and "1.0" give true.
  private static boolean isDifferent(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  // Applies the same rule as isDifferent and is used for version names.
  private static boolean isDifferentValue(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
