/*
 * Lets the logged-in user list, read, create, update and delete saved searches over REST under
 * /user/search. The searches are the savedQueries of the current user's SearchRequest entity,
 * gathered by getQueries. assertNotExists reuses getQueries to keep names unique within that
 * collection. Creation and rename build the response URL from the name through getUrl. Each
 * endpoint wraps its work in a DNQ transient session that it commits or aborts only if it opened
 * the session itself. Each write endpoint also checks its matching watch-folder permission before
 * touching data.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

@Path("/user/search")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class UserSearchResource implements RestResource {
  public UserSearchResource() {
  }

  // Maps every saved query of the current user to a SavedSearch view; an empty collection yields
  // an empty list.
  @GET
  @Path("")
  public List<SavedSearch> get() {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      IsLoggedInSecurityConstraint.check();
      return ListSequence.fromListWithValues(new ArrayList<SavedSearch>(), Sequence.fromIterable(getQueries()).select(new ISelector<Entity, SavedSearch>() {
        public SavedSearch select(Entity it) {
          return new SavedSearch(it);
        }
      }));
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/{savedQuery}")
  public SavedSearch get_SavedQuery(@Transformer("searchName")
  @PathParam("savedQuery")
  Entity savedQuery) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_SavedQuery_0");
    try {
      // The searchName transformer has already resolved the path segment to an entity, so only the
      // logged-in check runs before it is wrapped.
      IsLoggedInSecurityConstraint.check();
      return new SavedSearch(savedQuery);
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Takes the name as a plain string rather than a transformed entity, because this endpoint
  // creates a search that does not exist yet.
  @PUT
  @Path("/{savedQuery}")
  public Response put_SavedQuery(@PathParam("savedQuery")
  String savedQuery, @QueryParam("projectShortName")
  String projectShortName, @QueryParam("visibleForGroup")
  String visibleForGroup, @QueryParam("updatableByGroup")
  String updatableByGroup, @QueryParam("q")
  String q) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_SavedQuery_0");
    try {
      IsLoggedInSecurityConstraint.check();
      // Checks run in a fixed order: login, create permission, name uniqueness, then a non-empty
      // q, so a duplicate name is reported before an empty query.
      HasPermissionSecurityConstraint.check(PermissionImpl.CREATE_WATCH_FOLDER.get(), null);
      assertNotExists(savedQuery);
      ResponseUtil.isRequired("q", q, "Search request is empty.");
      // The new search is saved through the current user's SearchRequest with the project resolved
      // from projectShortName. The two group parameters are then applied to the saved entity as
      // its share group and its update share group.
      Entity request = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
      Entity savedSearch = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(request, "SearchRequest")).save(savedQuery, RestFindUtil.getProject("projectShortName", projectShortName), q, request);
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), savedSearch);
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), savedSearch);
      // The created response points at user/search/{name}, built by getUrl from the requested
      // name.
      return ResponseUtil.created(getUrl(savedQuery));
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @POST
  @Path("/{savedQuery}")
  public Response post_SavedQuery(@Transformer("searchName")
  @PathParam("savedQuery")
  Entity savedQuery, @QueryParam("newName")
  String newName, @QueryParam("projectShortName")
  String projectShortName, @QueryParam("visibleForGroup")
  String visibleForGroup, @QueryParam("updatableByGroup")
  String updatableByGroup, @QueryParam("q")
  String q) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_SavedQuery_0");
    try {
      IsLoggedInSecurityConstraint.check();
      HasPermissionSecurityConstraint.check(PermissionImpl.UPDATE_WATCH_FOLDER.get(), null);
      // An explicitly empty q is rejected, while an absent q leaves the stored query unchanged;
      // for example q="" fails as a bad request, and no q parameter at all skips the update.
      if (q != null && StringUtils.isEmpty(q)) {
        throw new BadRequestException("Search request is empty.");
      }
      if (q != null) {
        PrimitiveAssociationSemantics.set(savedQuery, "query", q, String.class);
      }
      // Each optional field is written only when its parameter is present; null means keep the
      // current value.
      if (projectShortName != null) {
        DirectedAssociationSemantics.setToOne(savedQuery, "project", RestFindUtil.getProject("projectShortName", projectShortName));
      }
      // Read before any rename so it can be compared with newName and passed to
      // ResponseUtil.updated.
      String oldName = (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null);
      // Renames only when newName is non-empty and differs; for example oldName "bugs" with
      // newName "bugs" skips both the uniqueness check and the write.
      if (StringUtils.isNotEmpty(newName) && notEqual(newName, oldName)) {
        assertNotExists(newName);
        PrimitiveAssociationSemantics.set(savedQuery, "name", newName, String.class);
      }
      if (visibleForGroup != null) {
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), savedQuery);
      }
      if (updatableByGroup != null) {
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), savedQuery);
      }
      // The URL uses the name as stored after a possible rename, so it names the search's current
      // location.
      return ResponseUtil.updated(getUrl((String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null)), oldName, newName);
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @DELETE
  @Path("/{savedQuery}")
  public Response delete_SavedQuery(@Transformer("searchName")
  @PathParam("savedQuery")
  Entity savedQuery) {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_SavedQuery_0");
    try {
      IsLoggedInSecurityConstraint.check();
      HasPermissionSecurityConstraint.check(PermissionImpl.DELETE_WATCH_FOLDER.get(), null);
      // After the login and delete-permission checks, the response is produced by
      // ResponseUtil.deleted from the resolved entity.
      return ResponseUtil.deleted(savedQuery);
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Fetched anew on each call from the current resident's SearchRequest and typed as SavedQuery
  // entities, so the result depends on who is logged in for this request.
  private Iterable<Entity> getQueries() {
    return new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "savedQueries"));
  }

  private void assertNotExists(String name) {
    // Matches the exact name within the current user's searches only; any match raises
    // RESTAlreadyExistsException.
    if (!(QueryOperations.isEmpty(QueryOperations.query(getQueries(), "SavedQuery", new PropertyEqual("name", name))))) {
      throw new RESTAlreadyExistsException("Search request", name);
    }
  }

  private UrlUtil.Url getUrl(final String name) {
    // For example, the name "bugs" gives the REST URI for the path user/search/bugs.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("user", "search", name));
  }

  // Null-safe inequality: two nulls count as equal, null against "x" counts as unequal, and
  // otherwise equals decides.
  private static boolean notEqual(Object a, Object b) {
    return (a != null ? !(a.equals(b)) : a != b);
  }
}
