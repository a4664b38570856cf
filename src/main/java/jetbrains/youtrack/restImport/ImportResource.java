/*
 * Exposes root-only REST endpoints under /import that validate uploaded users, project issues,
 * issue links and an issue attachment. Unless the test query flag is set, each endpoint passes the
 * valid items to ImportUtil. Each endpoint parses every incoming bean, adds that bean's item
 * report to one ImportReport and keeps only the beans whose report is empty. It answers 400 with
 * the report if anything failed and 200 otherwise. Each endpoint works inside a transient store
 * session and commits or aborts it only when the endpoint opened that session itself.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.admin.ImportUtil;
import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.admin.UserStub;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;


@Path("/import")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class ImportResource implements RestResource {
  public ImportResource() {
  }

  @PUT
  @Path("/users")
  @Consumes({MediaType.APPLICATION_XML})
  public Response put_Users(@QueryParam(value = "test") boolean test, List<UserBean> users) {
    // The check is taken before beginTransientSession runs, so it records whether a caller had
    // already opened a session; such a session is left for its owner to commit or abort.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_Users_0");
    try {
      // Runs before any parsing; any exception thrown here goes through the catch block below like
      // any other.
      IsRootSecurityConstraint.check();
      ImportReport importReport = new ImportReport();
      List<UserStub> userStubs = ListSequence.fromList(new ArrayList<UserStub>());
      // Shared by every user in the request and handed to each parse call, so state left by
      // earlier users is visible to later ones.
      Set<String> addedUserLogins = SetSequence.fromSet(new HashSet<String>());
      for (UserBean user : ListSequence.fromList(users)) {
        user.parse(addedUserLogins);
        importReport.add(user.getItemReport());
        // Users with problems are reported but skipped, while the valid ones are still imported
        // when test is false. For example, 3 users with 1 bad one give 2 imported users and a
        // BAD_REQUEST response.
        if (user.getItemReport().isEmpty()) {
          ListSequence.fromList(userStubs).addElement(user);
        }
      }
      // In test mode every item is parsed and reported, but nothing is passed to ImportUtil.
      if (!(test)) {
        ImportUtil importUtil = new ImportUtil();
        importUtil.importUsers(userStubs);
      }
      // The report's failed flag picks the status, and the report is the response body in both
      // cases.
      Response.ResponseBuilder response = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
      return response.entity(importReport).build();
    } catch (Throwable ex) {
      // Only a session this call opened is aborted; the finally block still runs afterwards and
      // calls commit for an owned session.
      if (ownsSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      // Runtime exceptions propagate unchanged; anything else, including Errors, is wrapped in a
      // RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @PUT
  @Path("/{project}/issues")
  @Consumes({MediaType.APPLICATION_XML})
  public Response put_ProjectIssues(@Transformer(value = "projectById") @PathParam(value = "project") Entity project, @QueryParam(value = "assigneeGroup") String assigneeGroup, @QueryParam(value = "test") boolean test, List<IssueBean> issues) {
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_ProjectIssues_0");
    try {
      IsRootSecurityConstraint.check();
      ImportReport importReport = new ImportReport();
      // A null project yields a general error, which marks the report failed, and no issue is
      // parsed or imported.
      if (EntityOperations.equals(project, null)) {
        importReport.setGeneralError("Target project does not exist");
      } else {
        List<IssueStub> issueStubs = ListSequence.fromList(new ArrayList<IssueStub>());
        // Shared by every issue in the request, so each parse call can see the issue numbers
        // recorded for earlier issues.
        Set<Long> addedIssueNumbers = SetSequence.fromSet(new HashSet<Long>());
        for (IssueBean issue : ListSequence.fromList(issues)) {
          issue.parse(project, addedIssueNumbers);
          importReport.add(issue.getItemReport());
          if (issue.getItemReport().isEmpty()) {
            // Only the issue's stub is queued, whereas user and link beans are added as stubs
            // themselves.
            ListSequence.fromList(issueStubs).addElement(issue.getIssueStub());
          }
        }
        if (!(test)) {
          ImportUtil importUtil = new ImportUtil();
          // assigneeGroup is passed through without any check, and it is null when the query
          // parameter is absent.
          importUtil.importIssues(project, assigneeGroup, issueStubs);
        }
      }
      Response.ResponseBuilder response = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
      return response.entity(importReport).build();
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @PUT
  @Path("/links")
  @Consumes({MediaType.APPLICATION_XML})
  public Response put_Links(@QueryParam(value = "test") boolean test, LinksList links) {
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_Links_0");
    try {
      IsRootSecurityConstraint.check();
      ImportReport importReport = new ImportReport();
      List<IssueLinkStub> issueLinkStubs = ListSequence.fromList(new ArrayList<IssueLinkStub>());
      // One set spans both loops, so entries in the issueLink list and the older link list are
      // checked against each other; issueLink entries are processed first.
      Set<LinkBean> alreadyProcessed = SetSequence.fromSet(new HashSet<LinkBean>());
      for (Link link : ListSequence.fromList(links.getIssueLink())) {
        LinkBean linkBean = new LinkBean(link);
        processLinkBean(importReport, linkBean, issueLinkStubs, alreadyProcessed);
      }
      for (LinkOld link : ListSequence.fromList(links.getLink())) {
        LinkBean linkBean = new LinkBean(link);
        processLinkBean(importReport, linkBean, issueLinkStubs, alreadyProcessed);
      }
      if (!(test)) {
        ImportUtil importUtil = new ImportUtil();
        importUtil.importLinks(issueLinkStubs);
      }
      Response.ResponseBuilder response = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
      return response.entity(importReport).build();
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @POST
  @Path("/{issue}/attachment")
  public Response post_IssueAttachment(@PathParam(value = "issue") String issue, @QueryParam(value = "test") boolean test, @QueryParam(value = "authorLogin") String authorLogin, @QueryParam(value = "group") String group, @QueryParam(value = "created") Long created) {
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("post_IssueAttachment_0");
    try {
      IsRootSecurityConstraint.check();
      ImportReport importReport = new ImportReport();
      AttachmentBean attachmentBean = new AttachmentBean();
      // Only the first uploaded file item is used.
      attachmentBean.parse(issue, authorLogin, group, created, Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first());
      importReport.add(attachmentBean.getItemReport());
      // Unlike the list endpoints, this one also requires an empty item report before importing,
      // because the request carries only one item.
      if (!(test) && attachmentBean.getItemReport().isEmpty()) {
        ImportUtil importUtil = new ImportUtil();
        importUtil.importAttachment(attachmentBean);
      }
      Response.ResponseBuilder response = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
      return response.entity(importReport).build();
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Parses one link against the links seen so far, records its report and queues it for import
  // only when that report is empty.
  private void processLinkBean(ImportReport importReport, LinkBean linkBean, List<IssueLinkStub> issueLinkStubs, Set<LinkBean> alreadyProcessed) {
    linkBean.parse(alreadyProcessed);
    importReport.add(linkBean.getItemReport());
    if (linkBean.getItemReport().isEmpty()) {
      ListSequence.fromList(issueLinkStubs).addElement(linkBean);
    }
  }
}
