/*
 * Exposes a REST admin API under /admin/customfield/stateBundle for listing, reading, creating,
 * renaming and deleting state bundles and the named states inside them. Every endpoint opens a DNQ
 * transient session only if the thread has none, runs a login check plus an
 * admin-or-create-project check for writes, and then works through the private lookups getBundle
 * and getState. Those lookups take a shouldExist flag so that ResponseUtil.assertExist can check
 * either that a name is present or that it is still free. The ordinals of new states come from a
 * running counter for a whole bundle, or from the bundle's highest ordinal plus one for a single
 * state.
 */
package jetbrains.charisma.customfields.complex.state;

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

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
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

@Path("/admin/customfield/stateBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldStateBundleResource implements RestResource {
  public AdminCustomfieldStateBundleResource() {
  }

  @GET
  @Path("")
  public List<StateBundleRef> get() {
    // The method owns the session only if none was current on entry; a nested call joins the outer
    // session and leaves abort and commit to its owner.
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_0");
    try {
      // Checked before the query, so a caller who is not logged in reads nothing.
      IsLoggedInSecurityConstraint.check();
      // Every StatesBundle entity is wrapped in a StateBundleRef and copied into a new ArrayList,
      // so the result does not depend on the lazy query after the session ends.
      return ListSequence.<StateBundleRef>fromListWithValues(new ArrayList<StateBundleRef>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>queryGetAll("StatesBundle"))).select(new ISelector<Entity, StateBundleRef>() {
        public StateBundleRef select(Entity it) {
          return new StateBundleRef(it);
        }
      }));
    } catch (Throwable t) {
      // Only the owner aborts; when nested, the error goes up to the session's owner unchanged.
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      // RuntimeExceptions keep their type for the REST layer; checked throwables are wrapped so
      // the method needs no throws clause.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      // The commit runs in finally, on the normal return path and after an abort.
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @GET
  @Path("/{bundleName}")
  public StateBundleBean get_BundleName(@PathParam("bundleName") String bundleName) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // shouldExist true makes assertExist handle an unknown bundle name before a bean is built.
      return new StateBundleBean(getBundle(bundleName, true));
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @PUT
  @Path("")
  @Consumes("application/xml")
  public Response put(final StateBundleBean bundleBean) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // Changes to bundles need admin or create-project rights on top of being logged in.
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      String bundleName = bundleBean.getName();
      // The returned entity is discarded; the call is kept for assertExist with shouldExist false
      // before a new bundle takes this name.
      getBundle(bundleName, false);
      final Entity newBundle = StatesBundleImpl.constructor(bundleName);
      // States get ordinals in the order the bean lists them: three states become 0, 1 and 2.
      final Wrappers._int cnt = new Wrappers._int(0);
      ListSequence.fromList(bundleBean.getState()).visitAll(new IVisitor<StateBean>() {
        public void visit(StateBean stateBean) {
          Entity state = StateImpl.constructor(newBundle, stateBean.getValue(), cnt.value++);
          PrimitiveAssociationSemantics.set(state, "isResolved", stateBean.getIsResolved(), Boolean.class);
          PrimitiveAssociationSemantics.set(state, "description", stateBean.getDescription(), String.class);
          Integer cInd = stateBean.getColorIndex();
          // A missing color index is stored as 0 here, while the single-state PUT leaves
          // colorIndex unset in that case.
          PrimitiveAssociationSemantics.set(state, "colorIndex", (cInd == null ? 0 : cInd), Integer.class);
        }
      });
      // The Created response points at the new bundle's REST URL.
      return ResponseUtil.created(RestUtil.getRestUrl(newBundle));
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("post_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      // The bundle is looked up before newName is checked, so an unknown bundle is reported even
      // when newName is also missing.
      ResponseUtil.isRequired("newName", newName);
      String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
      // Renaming to the current name skips the free-name check, which would otherwise find the
      // bundle itself; for example "Open" to "Open" changes nothing and still succeeds.
      if (neqBundleName(newName, oldName)) {
        getBundle(newName, false);
        PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
      }
      // The response reports both names, even when they are equal.
      return ResponseUtil.updated(RestUtil.getRestUrl(bundle), oldName, newName);
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("delete_BundleName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // ResponseUtil.deleted gets the looked-up bundle entity, so an unknown name is reported by
      // assertExist first.
      return ResponseUtil.deleted(getBundle(bundleName, true));
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @GET
  @Path("/{bundleName}/{stateName}")
  public StateBean get_BundleNameStateName(@PathParam("bundleName") String bundleName, @PathParam("stateName") String stateName) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_BundleNameStateName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // The bundle must exist, then the state must exist inside it.
      return new StateBean(getState(getBundle(bundleName, true), stateName, true));
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @PUT
  @Path("/{bundleName}/{stateName}")
  public Response put_BundleNameStateName(@PathParam("bundleName") String bundleName, @PathParam("stateName") String stateName, @QueryParam("isResolved") boolean isResolved, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_BundleNameStateName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      // The state name must not already be used in this bundle.
      getState(bundle, stateName, false);
      // The new state goes after every existing one: if the highest ordinal in the bundle is 4, it
      // gets 5.
      Entity newState = StateImpl.constructor(bundle, stateName, (((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1));
      // isResolved is a primitive parameter, so a missing query parameter arrives as false and is
      // stored as false.
      PrimitiveAssociationSemantics.set(newState, "isResolved", isResolved, Boolean.class);
      PrimitiveAssociationSemantics.set(newState, "description", description, String.class);
      // Without colorIndex the new state keeps whatever default the entity has.
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(newState, "colorIndex", colorIndex, Integer.class);
      }
      return ResponseUtil.created(getUrl(newState));
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @POST
  @Path("/{bundleName}/{stateName}")
  public Response post_BundleNameStateName(@PathParam("bundleName") String bundleName, @PathParam("stateName") String stateName, @QueryParam("newName") String newName, @QueryParam("isResolved") Boolean isResolved, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("post_BundleNameStateName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      Entity bundle = getBundle(bundleName, true);
      Entity field = getState(bundle, stateName, true);
      // Each property is changed only when its parameter is given; absent ones keep their stored
      // values.
      if (isResolved != null) {
        PrimitiveAssociationSemantics.set(field, "isResolved", isResolved, Boolean.class);
      }
      if (description != null) {
        PrimitiveAssociationSemantics.set(field, "description", description, String.class);
      }
      // The old name is read before any rename so the response can report it.
      String oldName = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
      // An empty or unchanged newName means no rename and no clash check; otherwise the new name
      // must be free in this bundle.
      if (StringUtils.isNotEmpty(newName) && neqStateName(newName, oldName)) {
        getState(bundle, newName, false);
        PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
      }
      if (colorIndex != null) {
        PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
      }
      // getUrl reads the state's name now, so after a rename the URL already uses newName.
      return ResponseUtil.updated(getUrl(field), oldName, newName);
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @DELETE
  @Path("/{bundleName}/{stateName}")
  public Response delete_BundleNameStateName(@PathParam("bundleName") String bundleName, @PathParam("stateName") String stateName) {
    final boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("delete_BundleNameStateName_0");
    try {
      IsLoggedInSecurityConstraint.check();
      RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
      // Both the bundle and the state must exist before the state entity is passed to deleted.
      return ResponseUtil.deleted(getState(getBundle(bundleName, true), stateName, true));
    } catch (Throwable t) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Takes the first StatesBundle whose name equals bundleName, or null when none matches, and lets
  // assertExist apply the shouldExist rule before returning it.
  private Entity getBundle(String bundleName, boolean shouldExist) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "StatesBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("State bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  // Searches only the bundle's "children" association as Field entities filtered by name, so equal
  // state names in other bundles are not found; the hit is cast to State.
  private Entity getState(Entity bundle, String stateName, boolean shouldExist) {
    Entity field = DnqUtils.<Entity>cast(QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children")), "Field", new PropertyEqual("name", stateName))), "State");
    ResponseUtil.assertExist("State", field, stateName, shouldExist);
    return field;
  }

  // Builds /admin/customfield/stateBundle/{bundle}/{state} from the name of the bundle linked
  // through "bundle" and the state's current name.
  private UrlUtil.Url getUrl(Entity state) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "stateBundle", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(state, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(state, "name", String.class, null)));
  }

  // Null-safe inequality: two nulls are equal, null and "x" differ, otherwise equals decides.
  private static boolean neqBundleName(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  private static boolean neqStateName(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
