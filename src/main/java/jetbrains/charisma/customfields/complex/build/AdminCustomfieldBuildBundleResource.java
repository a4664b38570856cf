/*
 * Exposes an admin REST API for build bundles and the builds inside them: it lists and reads
 * bundles and builds, creates them, renames or edits them, and deletes them. Each endpoint follows
 * the same pattern. It joins or starts a transient store session, checks that the caller is logged
 * in, and for writes also checks admin-or-create-project permission. It then resolves entities by
 * name through getBundle and getBuild, which assert either presence or absence. A session started
 * by the endpoint itself is committed in finally, and a throwable escaping the body aborts that
 * session before the commit runs.
 */
package jetbrains.charisma.customfields.complex.build;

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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

/**
 * All endpoints live under /admin/customfield/buildBundle, and their results are serialized as XML
 * or JSON.
 */
@Path("/admin/customfield/buildBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldBuildBundleResource implements RestResource {
  // Lists every BuildsBundle entity as a BuildBundleRef; only a logged-in user is required.
  @GET
  @Path("")

  public List<BuildBundleRef> get() {
    // True only when no session was active on entry, so only then does this method own the
    // session's abort and commit; inside an outer session those are left to the outer owner.
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // The refs are built and copied into an ArrayList while the session is still open, so the
      // result does not depend on the query after commit.
      return ListSequence.fromListWithValues(new ArrayList<BuildBundleRef>(), Sequence.fromIterable(((Iterable<Entity>) (Iterable) QueryOperations.queryGetAll("BuildsBundle"))).select(new ISelector<Entity, BuildBundleRef>() {
        public BuildBundleRef select(Entity it) {
          return new BuildBundleRef(it);
        }
      }));
    } catch (Throwable ex) {
      // Aborts only a session this method opened, so a failure inside an outer session does not
      // abort it here.
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      // Unchecked exceptions propagate unchanged and checked ones are wrapped, because the method
      // declares no checked exceptions.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Runs on success and also after an abort.
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Passing shouldExist=true makes a missing bundle name fail in assertExist instead of reaching
  // the bean constructor with null.
  @GET
  @Path("/{bundleName}")

  public BuildBundleBean get_BundleName(@PathParam("bundleName") final String bundleName) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      return new BuildBundleBean(getBundle(bundleName, true));
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Creates a bundle together with its whole build list from one XML body.
  @PUT
  @Path("")
  @Consumes("application/xml")

  public Response put(final BuildBundleBean bundleBean) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("put_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // Called with shouldExist=false, this rejects a duplicate bundle name before any entity is
      // constructed.
      getBundle(bundleBean.getName(), false);
      final Entity bundle = BuildsBundleImpl.constructor(bundleBean.getName());
      // A mutable holder is used because the anonymous visitor cannot assign a local; builds get
      // ordinals in list order, so three builds become 0, 1 and 2.
      final Wrappers._int cnt = new Wrappers._int(0);
      ListSequence.fromList(bundleBean.getBuild()).visitAll(new IVisitor<BuildBean>() {
        public void visit(BuildBean buildBean) {
          Entity build = BuildImpl.constructor(cnt.value++, buildBean.getValue(), bundle);
          PrimitiveAssociationSemantics.set(build, "assembleDate", buildBean.getAssembleDate());
          PrimitiveAssociationSemantics.set(build, "description", buildBean.getDescription(), String.class);
          Integer colorIndex = buildBean.getColorIndex();
          // A build without a colorIndex is stored with 0, unlike the single-build PUT, which
          // leaves it unset.
          PrimitiveAssociationSemantics.set(build, "colorIndex", (colorIndex == null ? 0 : colorIndex), Integer.class);
        }
      });
      // The Created response points at the new bundle's REST URL.
      return ResponseUtil.created(RestUtil.getRestUrl(bundle));
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Renames a bundle, which must exist, to the required newName query parameter.
  @POST
  @Path("/{bundleName}")

  public Response post_BundleName(@PathParam("bundleName") final String bundleName, @QueryParam("newName") final String newName) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("post_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      ResponseUtil.isRequired("newName", newName);
      String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
      // The absence check runs only when the name really changes; otherwise renaming a bundle to
      // its own name would find the bundle itself and fail.
      if (notEqualsForRename(newName, oldName)) {
        getBundle(newName, false);
        PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
      }
      // Old and new names are reported even when they are equal and nothing was written.
      return ResponseUtil.updated(RestUtil.getRestUrl(bundle), oldName, newName);
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // The bundle must exist; it is then passed to ResponseUtil.deleted to build the response.
  @DELETE
  @Path("/{bundleName}")

  public Response delete_BundleName(@PathParam("bundleName") final String bundleName) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("delete_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      return ResponseUtil.deleted(getBundle(bundleName, true));
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Both names must resolve: first the bundle, then a build inside that bundle.
  @GET
  @Path("/{bundleName}/{buildName}")

  public BuildBean get_BundleNameBuildName(@PathParam("bundleName") final String bundleName, @PathParam("buildName") final String buildName) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_BundleNameBuildName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      return new BuildBean(getBuild(getBundle(bundleName, true), buildName, true));
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Adds one build to an existing bundle; its name must not yet be used in that bundle.
  @PUT
  @Path("/{bundleName}/{buildName}")

  public Response put_BundleNameBuildName(@PathParam("bundleName") final String bundleName, @PathParam("buildName") final String buildName, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex, @QueryParam("assembleDate") final Long assembleDate) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("put_BundleNameBuildName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      getBuild(bundle, buildName, false);
      // The ordinal is the bundle's current child count, which appends the build at the end; a
      // bundle with 4 children gives the new build ordinal 4.
      Entity build = BuildImpl.constructor((int) AssociationSemantics.getToManySize(bundle, "children"), buildName, bundle);
      // assembleDate is written even when it is null, because the query parameter is optional.
      PrimitiveAssociationSemantics.set(build, "assembleDate", assembleDate);
      PrimitiveAssociationSemantics.set(build, "description", description, String.class);
      // Left unset when absent, instead of defaulting to 0 as the bulk PUT does.
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(build, "colorIndex", colorIndex, Integer.class);
      }
      return ResponseUtil.created(getUrl(build));
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Partial update of a build: each query parameter changes its field only when it is supplied.
  @POST
  @Path("/{bundleName}/{buildName}")

  public Response post_BundleNameBuildName(@PathParam("bundleName") final String bundleName, @PathParam("buildName") final String buildName, @QueryParam("newName") final String newName, @QueryParam("description") final String description, @QueryParam("colorIndex") final Integer colorIndex, @QueryParam("assembleDate") final Long assembleDate) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("post_BundleNameBuildName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      Entity build = getBuild(bundle, buildName, true);
      // A NE comparison against null at millisecond precision, so a date is written only when one
      // was passed.
      if (DateTimeOperations.compare(assembleDate, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        PrimitiveAssociationSemantics.set(build, "assembleDate", assembleDate);
      }
      String oldName = (String) PrimitiveAssociationSemantics.get(build, "name", String.class, null);
      // An empty or null newName, or one equal to the current name, skips the rename; otherwise
      // the new name must be free in the same bundle.
      if (StringUtils.isNotEmpty(newName) && notEqualsForField(oldName, newName)) {
        getBuild(bundle, newName, false);
        PrimitiveAssociationSemantics.set(build, "name", newName, String.class);
      }
      // A null description leaves the field untouched, while an empty string overwrites it.
      if (description != null) {
        PrimitiveAssociationSemantics.set(build, "description", description, String.class);
      }
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(build, "colorIndex", colorIndex, Integer.class);
      }
      // newName may be null here when no rename was requested.
      return ResponseUtil.updated(getUrl(build), oldName, newName);
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // The build is looked up within the named bundle and must exist there before it is handed to
  // ResponseUtil.deleted.
  @DELETE
  @Path("/{bundleName}/{buildName}")

  public Response delete_BundleNameBuildName(@PathParam("bundleName") final String bundleName, @PathParam("buildName") final String buildName) {
    final boolean newTransient = (DnqUtils.getCurrentTransientSession() == null);
    final TransientStoreSession session = DnqUtils.beginTransientSession("delete_BundleNameBuildName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      return ResponseUtil.deleted(getBuild(getBundle(bundleName, true), buildName, true));
    } catch (Throwable ex) {
      if (newTransient) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newTransient) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Names are unique only within one bundle, so the search is limited to that bundle's elements;
  // the first match is taken, and shouldExist tells assertExist whether the name must be present
  // or absent.
  private Entity getBuild(Entity bundle, final String buildName, boolean shouldExist) {
    Entity build = QueryOperations.getFirst(QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getElements(bundle), "Build", new PropertyEqual("name", buildName)));
    ResponseUtil.assertExist("Build", build, buildName, shouldExist);
    return build;
  }

  // Builds admin/customfield/buildBundle/{bundle name}/{build name}, matching the build endpoints'
  // path, from the build's bundle link and its own name.
  private UrlUtil.Url getUrl(Entity build) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "buildBundle", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(build, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(build, "name", String.class, null)));
  }

  // A null source queries all BuildsBundle entities, so bundle names are checked globally.
  private Entity getBundle(final String bundleName, boolean shouldExist) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "BuildsBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Build bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  // Null-safe inequality: two nulls count as equal, and null against a non-null value counts as
  // different.
  private static boolean notEqualsForRename(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  // Same null-safe logic, used when comparing a build's name.
  private static boolean notEqualsForField(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
