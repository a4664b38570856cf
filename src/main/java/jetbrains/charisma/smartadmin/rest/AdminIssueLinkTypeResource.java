/*
 * Serves REST admin endpoints for issue link types, each restricted by IsRootSecurityConstraint:
 * list all, and read, create, update or delete one by name. Every endpoint opens or joins a
 * transient store session, resolves the link type by its name property through getLinkType, then
 * builds a bean or Response. Only the call that opened the session commits or aborts it, and
 * failures are rethrown as runtime exceptions.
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

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@Path("/admin/issueLinkType")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminIssueLinkTypeResource implements RestResource {
  @GET
  @Path("")
  public List<IssueLinkType> get() {
    // True only when no session was open before, so this call owns the session and is the one to
    // abort or commit it.
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("get_0");
    try {
      IsRootSecurityConstraint.check();
      // Loads all IssueLinkType entities sorted on name and maps each into an IssueLinkType bean,
      // collected in a new list.
      return ListSequence.fromListWithValues(new ArrayList<IssueLinkType>(), Sequence.<Entity>fromIterable(QueryOperations.query(QueryOperations.queryGetAll("IssueLinkType"), "IssueLinkType", new SortByProperty(null, "name", true))).select(new ISelector<Entity, IssueLinkType>() {
        @Override
        public IssueLinkType select(Entity it) {
          return new IssueLinkType(it);
        }
      }));
    } catch (Throwable e) {
      // A joined session is left to its outer owner, and the exception still propagates.
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @GET
  @Path("/{name}")
  public IssueLinkType get_Name(@PathParam("name") final String name) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("get_Name_0");
    try {
      IsRootSecurityConstraint.check();
      return new IssueLinkType(getLinkType(name, true));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @PUT
  @Path("/{name}")
  public Response put_Name(@PathParam("name") final String name, @QueryParam("outwardName") final String outwardName, @QueryParam("inwardName") final String inwardName, @QueryParam("directed") final boolean directed) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("put_Name_0");
    try {
      IsRootSecurityConstraint.check();
      // The result is discarded; the call only checks the name with shouldExist false before
      // creation.
      getLinkType(name, false);
      // outwardName is always required, but inwardName only for directed types. For example,
      // directed=false with no inwardName passes both checks.
      ResponseUtil.isRequired("outwardName", outwardName);
      if (directed) {
        ResponseUtil.isRequired("inwardName", inwardName);
      }
      IssueLinkTypeImpl.constructor(name, outwardName, inwardName, directed);
      return ResponseUtil.created(RestAdminUrls.getIssueLinkType(name));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @POST
  @Path("/{name}")
  public Response post_Name(@PathParam("name") final String name, @QueryParam("newName") final String newName, @QueryParam("outwardName") final String outwardName, @QueryParam("inwardName") final String inwardName, @QueryParam("directed") final Boolean directed) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("post_Name_0");
    try {
      IsRootSecurityConstraint.check();
      final Entity issueLinkType = getLinkType(name, true);
      if (directed != null) {
        PrimitiveAssociationSemantics.set(issueLinkType, "directed", directed, Boolean.class);
      }
      // Empty strings are ignored as well as nulls, so outwardName or inwardName cannot be cleared
      // through this endpoint.
      if (StringUtils.isNotEmpty(outwardName)) {
        PrimitiveAssociationSemantics.set(issueLinkType, "outwardName", outwardName, String.class);
      }
      if (StringUtils.isNotEmpty(inwardName)) {
        PrimitiveAssociationSemantics.set(issueLinkType, "inwardName", inwardName, String.class);
      }

      // Captured before a rename so the response can report the old and new names. The getter's
      // default here is null.
      String oldName = (String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null);
      // Renames only for a non-empty newName that differs from the current name, and checks the
      // new name with shouldExist false first.
      if (StringUtils.isNotEmpty(newName) && notEqual(newName, oldName)) {
        getLinkType(newName, false);
        PrimitiveAssociationSemantics.set(issueLinkType, "name", newName, String.class);
      }

      // The URL is built from the name read back after the possible rename.
      return ResponseUtil.updated(RestAdminUrls.getIssueLinkType((String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null)), oldName, newName);
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  @DELETE
  @Path("/{name}")
  public Response delete_Name(@PathParam("name") final String name) {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("delete_Name_0");
    try {
      IsRootSecurityConstraint.check();
      // The link type must exist before it is passed to ResponseUtil.deleted.
      return ResponseUtil.deleted(getLinkType(name, true));
    } catch (Throwable e) {
      if (startedTransaction) {
        TransientStoreUtil.abort(e, transactionSession);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit(transactionSession);
      }
    }
  }

  private Entity getLinkType(String name, boolean shouldExist) {
    // Queries link types whose name property equals the given name and takes the first match.
    // assertExist then applies shouldExist.
    Entity issueLinkType = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkType", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Issue link type", issueLinkType, name, shouldExist);
    return issueLinkType;
  }

  private static boolean notEqual(Object first, Object second) {
    // Null-safe inequality: ("x", "x") is false, ("x", null) is true, and (null, null) is false.
    return (first != null ? !first.equals(second) : first != second);
  }
}
