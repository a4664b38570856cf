/*
 * Returns every Permission entity as a Permission bean to a caller who is logged in and holds the
 * role read permission. It opens or joins a transient store session. Only when it opened the
 * session does it abort on failure or commit at the end, and checked exceptions are wrapped as
 * runtime exceptions.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/permission")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminPermissionResource implements RestResource {
  @GET
  @Path("")
  public List<Permission> get() {
    // True only when no session existed yet, which marks this call as the owner that must finish
    // the session.
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transactionSession = DnqUtils.beginTransientSession("get_0");
    try {
      // security constraints
      IsLoggedInSecurityConstraint.check();
      // Besides being logged in, the caller needs the role read permission, the same permission
      // the group resource checks when listing a group's roles.
      RequirePermissionSecurityConstraint.check(PermissionImpl.READ_ROLE.get(), null);
      // No sort is applied, so permissions come back in the store's query order.
      return ListSequence.fromListWithValues(new ArrayList<Permission>(), Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("Permission")).select(new ISelector<Entity, Permission>() {
        @Override
        public Permission select(Entity it) {
          return new Permission(it);
        }
      }));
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
}
