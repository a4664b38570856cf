/*
 * Serves the /workflow REST endpoints, which list, upload, download and delete workflow packages
 * and report the custom-field types and user groups the current user can see. Every handler
 * follows the same pattern. It joins the thread's open transient store session or opens its own,
 * runs permission checks, then reads or changes entities. Finally it commits a session it opened
 * itself, or aborts it on any throwable. Endpoints that take a workflow name go through the
 * private checkAccess pair: it resolves the name, throws not-found when nothing matches, and
 * throws forbidden with the workflow's own refusal message. Upload reads its files from the
 * request processor rather than from method parameters.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.meta.Workflow;
import jetbrains.charisma.persistence.customfields.meta.WorkflowRule;
import jetbrains.charisma.persistence.customfields.meta.Workflows;
import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YGroup;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YProjects;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SortedMapSequence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Responses default to XML or JSON; the model and distributive downloads override this with binary
 * media types.
 */
@Path("/workflow")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class WorkflowResource implements RestResource {

  // Shared by all instances; only the upload handler writes to it, once per uploaded file at info
  // level.
  protected static Log log = LogFactory.getLog(WorkflowResource.class);

  // Checks the project-read permission with no target entity, then the UPDATE check on the named
  // workflow. Passing every check yields an empty 200 response, and any refusal surfaces as the
  // exception thrown by the check. A null or empty name skips the workflow check, so the call then
  // tests only the project-read permission.
  @GET
  @Path("/editable")
  public Response get_Editable(@QueryParam("workflowName") final String workflowName) {
    // The session is only committed or aborted here if this call opened it
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Editable_0");
    try {
      HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), null);

      if (StringUtils.isNotEmpty(workflowName)) {
        checkAccess(workflowName, OperationImpl.UPDATE.get());
      }
      return Response.ok().build();
    } catch (Throwable ex) {
      if (newSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Returns bundles, types, projects and groups for one project when projectId names one, or for
  // every project the user may read when projectId is null.
  @GET
  @Path("/types")
  public YProjects get_Types(@QueryParam("projectId") final String projectId) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Types_0");
    try {
      HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), null);

      final Entity project = ProjectImpl.findProject(projectId);
      // A missing project is reported as 404 only when an id was actually supplied.
      if (projectId != null && EntityOperations.equals(project, null)) {
        throw new RESTNotFoundException("Project not found.");
      }

      final List<YProject> projects = ListSequence.fromList(new ArrayList<YProject>());
      // A sorted map shared by every loadProject call, so bundles from all projects collect in one
      // map with one entry per key, and the bundle list built at the end comes out in key order.
      final Map<String, YBundle> bundles = SortedMapSequence.fromMap(new TreeMap<String, YBundle>());
      if (!(EntityOperations.equals(project, null))) {
        // An explicitly requested project must be readable or the call fails with 403, whereas the
        // all-projects branch below silently skips unreadable ones.
        if (!(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.READ.get(), project))) {
          throw new ForbiddenException("No rights to read project [" + projectId + "]");
        }
        ListSequence.fromList(projects).addElement(((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProject(project, bundles));
      } else {
        Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(OperationImpl.READ.get(), it);
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            ListSequence.fromList(projects).addElement(((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProject(it, bundles));
          }
        });
      }

      // Groups come from the current user's sorted visible groups, each reduced to its name; a
      // group without a name falls back to "All Users".
      List<YGroup> groups = Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident())).select(new ISelector<Entity, YGroup>() {
        public YGroup select(Entity it) {
          return new YGroup((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users"));
        }
      }).toListSequence();
      return new YProjects(Sequence.fromIterable(MapSequence.fromMap(bundles).values()).toListSequence(), ((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYTypes(), projects, groups);
    } catch (Throwable ex) {
      if (newSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Streams the raw content blob of the workflow's model entity once READ access on the named
  // workflow is confirmed.
  @GET
  @Path("/model")
  @Produces("application/octet-stream")
  public InputStream get_Model(@QueryParam("workflowName") String workflowName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Model_0");
    try {
      Entity workflow = checkAccess(workflowName, OperationImpl.READ.get());
      return PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(workflow, "model"), "content");
    } catch (Throwable ex) {
      if (newSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Serves the same model blob as a zip download named after the workflow.
  @GET
  @Path("/distributive/{fileName}")
  @Produces("application/zip")
  public Response get_DistributiveFileName(@PathParam("fileName") String fileName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_DistributiveFileName_0");
    try {
      String workflowName = fileName;
      if (workflowName.endsWith(".zip")) {
        // Removes exactly the four characters of ".zip", and only once. For example, "tracker.zip"
        // becomes "tracker" and "a.zip.zip" becomes "a.zip". A name without the suffix, such as
        // "tracker", is looked up as is and still downloaded as "tracker.zip".
        workflowName = StringUtils.substring(workflowName, 0, workflowName.length() - 4);
      }
      Entity entity = checkAccess(workflowName, OperationImpl.READ.get());

      return Response.ok(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(entity, "model"), "content"))
          .header("Content-Disposition", "attachment; filename=\"" + workflowName + ".zip\"")
          .build();
    } catch (Throwable ex) {
      if (newSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Lists every workflow the current user may read, with its name, update timestamp and the login
  // of the user who last updated it ("<no user>" when none is linked). For each rule it gives the
  // rule's name and the names of its attached projects ("<undefined>" for a project without a
  // name). With no readable workflows it returns an empty Workflows.
  @GET
  @Path("")
  public Workflows get() {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      final List<Workflow> workflows = ListSequence.fromList(new ArrayList<Workflow>());
      Sequence.fromIterable(QueryOperations.queryGetAll("Workflow")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).isAccessible(OperationImpl.READ.get(), it);
        }
      }).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity w) {
          final Long updated = (Long) PrimitiveAssociationSemantics.get(w, "updated", null);
          Workflow workflow = new Workflow((String) PrimitiveAssociationSemantics.get(w, "name", String.class, null), updated, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(w, "updatedBy"), "login", String.class, "<no user>"));
          // Each rule entity becomes a WorkflowRule carrying its name and a list of project names;
          // the sequence is materialized into a list just below before being set on the workflow.
          Iterable<WorkflowRule> workflowRules = Sequence.fromIterable(new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(w, "rules"))).select(new ISelector<Entity, WorkflowRule>() {
            public WorkflowRule select(Entity r) {
              WorkflowRule workflowRule = new WorkflowRule((String) PrimitiveAssociationSemantics.get(r, "name", String.class, null));
              workflowRule.setProjects(Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(r, "projects"))).select(new ISelector<Entity, String>() {
                public String select(Entity p) {
                  return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
                }
              }).toListSequence());
              return workflowRule;
            }
          });
          workflow.setRules(Sequence.fromIterable(workflowRules).toListSequence());
          ListSequence.fromList(workflows).addElement(workflow);
        }
      });
      return new Workflows(workflows);
    } catch (Throwable ex) {
      if (newSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Applies each uploaded package in request order and, when a project id is given, links every
  // rule of each resulting workflow to that project. With no uploaded files nothing changes and
  // the OK status is still returned.
  @POST
  @Path("")
  public String post(@QueryParam("autoAttachNewRulesToProjectId") final String autoAttachNewRulesToProjectId) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_0");
    try {
      for (DiskFileItem fileItem : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {
        if (log.isInfoEnabled()) {
          log.info("Uploading workflow package [" + fileItem.getName() + "]");
        }
        final Wrappers._T<Entity> project = new Wrappers._T<Entity>(null);
        // The project is looked up again for every file, and an unknown id fails the whole request
        // with 404, aborting a session owned by this call.
        if (StringUtils.isNotEmpty(autoAttachNewRulesToProjectId)) {
          project.value = ProjectImpl.findProject(autoAttachNewRulesToProjectId);
          if (EntityOperations.equals(project.value, null)) {
            throw new RESTNotFoundException("Project is not found [" + autoAttachNewRulesToProjectId + "]");
          }
        }
        Entity workflow;
        try {
          // Creates or updates the workflow from the uploaded file; a SecurityException from this
          // step is reported as 403 carrying the same message.
          workflow = WorkflowImpl.update(fileItem, true);
        } catch (SecurityException e) {
          throw new ForbiddenException(e.getMessage());
        }
        // The UPDATE check on the project runs only after the package has been applied; a refusal
        // throws 403 and takes the same abort path as any other error.
        if (!(EntityOperations.equals(project.value, null))) {
          if (!(((ProjectImpl) DnqUtils.getPersistentClassInstance(project.value, "Project")).isAccessible(OperationImpl.UPDATE.get(), project.value))) {
            throw new ForbiddenException("No rights to attach workflow to project [" + autoAttachNewRulesToProjectId + "]");
          }
          // Iterates the workflow's whole rules association after the update, so existing rules
          // get the project link as well as new ones.
          Sequence.fromIterable(new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(workflow, "rules"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity r) {
              DirectedAssociationSemantics.createToMany(r, "projects", project.value);
            }
          });
        }
      }

      return "<status>OK</status>";
    } catch (Throwable ex) {
      if (newSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Deletes a workflow by name after confirming DELETE access.
  @DELETE
  @Path("/{workflowName}")
  public String delete_WorkflowName(@PathParam("workflowName") String workflowName) {
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_WorkflowName_0");
    try {
      Entity workflow = checkAccess(workflowName, OperationImpl.DELETE.get());
      EntityOperations.remove(workflow);
      // Pushes the removal through the current session, which may belong to an outer caller that
      // would otherwise commit only later.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      return "<status>OK</status>";
    } catch (Throwable ex) {
      if (newSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Resolves the name to a workflow entity and applies the access check for the given operation.
  // It returns the entity only when the workflow exists and the operation is allowed, and throws
  // not-found or forbidden otherwise.
  private Entity checkAccess(String workflowName, Entity operation) {
    Entity workflow = WorkflowImpl.find(workflowName);
    if (EntityOperations.equals(workflow, null)) {
      throw new RESTNotFoundException("Workflow is not found [" + workflowName + "]");
    }

    checkAccess(workflow, operation);

    return workflow;
  }

  // A null message from the workflow means the operation is allowed. Any non-null message, even an
  // empty one, becomes the text of a 403 response.
  private void checkAccess(@NotNull Entity workflow, Entity operation) {
    String message = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).getAccessMessage(operation, workflow);
    if (message != null) {
      throw new ForbiddenException(message);
    }
  }
}
