/*
 * Serves the /export REST endpoints, guarded by a root check, that return a project's issues and
 * all issue links. Both methods share one session pattern: open a transient session only if none
 * is active, then run the check and the query inside try. On failure an owned session is aborted,
 * runtime exceptions are rethrown unchanged and other throwables are wrapped; an owned session is
 * committed in finally.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/export")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})

public class ExportResource implements RestResource {


  @GET
  @Path("/{project}/issues")
  @Produces("application/xml")
  public List<Issue> get_ProjectIssues(@Transformer(value = "projectById") @PathParam(value = "project") Entity project) {
    // Deciding ownership before the session begins keeps an outer caller's session from being
    // committed or aborted here.
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_ProjectIssues_0");

    try {
      // The check sits inside try, so a refusal also takes the abort path.
      IsRootSecurityConstraint.check();
      // Drafts are dropped, each remaining issue is wrapped in an Issue, and the results are
      // copied into a new list while the session is still open.
      return ListSequence.fromListWithValues(new ArrayList<Issue>(), Sequence.fromIterable(IssueImpl.removeDrafts(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues")))).select(new ISelector<Entity, Issue>() {
        public Issue select(Entity it) {
          return new Issue(it);
        }
      }));
    } catch (Throwable ex) {
      if (isNewSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/links")

  public LinksList get_Links() {
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Links_0");

    try {
      IsRootSecurityConstraint.check();
      // Every IssueLink entity goes into one LinksList, with no project filter.
      return new LinksList(QueryOperations.queryGetAll("IssueLink"));
    } catch (Throwable ex) {
      if (isNewSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

}
