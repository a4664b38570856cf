/*
 * Writes already resolved import records into the store: users by login, issues with their
 * comments, votes, watchers and custom field values, links between issues, and attachments. Each
 * public method handles one kind of record and is independent of the others. importIssues is the
 * only one that touches the rule engine and the project's issue numbering. Stubs carry entities
 * that were looked up beforehand, so the only names resolved here are user logins and the assignee
 * group.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes checked import data (users, issues, links, attachments) into the store, in the caller's
 * session. Workflow rules are not run for imported issues.
 */
public class ImportUtil {
  /**
   * Shared logger, used only for debug output for each imported issue.
   */
  protected static Log log = LogFactory.getLog(ImportUtil.class);

  public ImportUtil() {
  }

  /**
   * Creates users whose login is new and updates name, email and jabber of existing ones; empty
   * values leave the stored ones.
   */
  public void importUsers(List<UserStub> users) {
    for (UserStub stub : users) {
      Entity user = UserImpl.findUser(stub.getLogin());
      // No user has this login yet, so one is created; a stub with only a login still yields a
      // user.
      if (EntityOperations.equals(user, null)) {
        user = UserImpl.constructor(stub.getLogin());
      }
      // Each field is written only when it is non-empty, so a stub with email "" keeps the stored
      // email.
      if (StringUtils.isNotEmpty(stub.getFullName())) {
        PrimitiveAssociationSemantics.set(user, "fullName", stub.getFullName(), String.class);
      }
      if (StringUtils.isNotEmpty(stub.getEmail())) {
        PrimitiveAssociationSemantics.set(user, "email", stub.getEmail(), String.class);
      }
      if (StringUtils.isNotEmpty(stub.getJabber())) {
        PrimitiveAssociationSemantics.set(user, "jabberAccountName", stub.getJabber(), String.class);
      }
    }
  }

  /**
   * Creates each issue under its own number, then moves the project's number sequence past the
   * highest number in the project. A named assignee group is first added to the project.
   */
  public void importIssues(Entity project, String assigneeGroup, List<IssueStub> issues) {
    // The group is added to the project's assignee groups only when it exists and is not there
    // already; an unknown name is ignored.
    if (StringUtils.isNotEmpty(assigneeGroup)) {
      Entity group = UserGroupImpl.findUserGroup(assigneeGroup);
      if (!(EntityOperations.equals(group, null)) && !(QueryOperations.contains(IssueAssigneeService.getAssigneeGroups(project), group))) {
        IssueAssigneeService.addAssigneeGroup(project, group);
      }
    }
    RuleEngine ruleEngine = (RuleEngine) ServiceLocator.getBean("ruleEngine");
    // From here on this thread is registered with the rule engine as ignored. The finally below
    // unregisters it even when an issue fails, so the registration does not outlive the call.
    ruleEngine.addIgnoreThread();
    try {
      for (IssueStub stub : issues) {
        importIssue(project, stub);
      }
      // The maximum is taken over every issue of the project, not just the imported ones. For
      // example, existing issues 1 to 40 plus imported issues 7 and 12 give 40. With no numbered
      // issues it stays 0.
      long max = 0;
      for (Entity issue : new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues"))) {
        Long n = (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null);
        if (n != null && n > max) {
          max = n;
        }
      }
      ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).setNextIssueNumber(max, project);
    } finally {
      ruleEngine.removeIgnoreThread();
    }
  }

  private void importIssue(Entity project, IssueStub stub) {
    // Numbers, dates and users come straight from the stub; the reporter and project are passed to
    // the issue constructor.
    Entity issue = IssueImpl.constructor(stub.getReporter(), project);
    PrimitiveAssociationSemantics.set(issue, "numberInProject", stub.getNumberInProject(), Long.class);
    PrimitiveAssociationSemantics.set(issue, "summary", stub.getSummary(), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", stub.getDescription());
    PrimitiveAssociationSemantics.set(issue, "created", stub.getCreated());
    // Missing update data falls back to creation data. With updated null and created 1000, both
    // updated and historyUpdated become 1000, and the reporter becomes updatedBy and
    // historyUpdatedBy.
    Long updated = (stub.getUpdated() == null ? stub.getCreated() : stub.getUpdated());
    Entity updater = (EntityOperations.equals(stub.getUpdater(), null) ? stub.getReporter() : stub.getUpdater());
    PrimitiveAssociationSemantics.set(issue, "updated", updated);
    DirectedAssociationSemantics.setToOne(issue, "updatedBy", updater);
    PrimitiveAssociationSemantics.set(issue, "historyUpdated", updated);
    DirectedAssociationSemantics.setToOne(issue, "historyUpdatedBy", updater);
    // Resolved, permitted group, voters, watchers, custom fields and comments are all optional; a
    // null leaves the issue without them.
    if (stub.getResolved() != null) {
      PrimitiveAssociationSemantics.set(issue, "resolved", stub.getResolved());
    }
    if (!(EntityOperations.equals(stub.getPermittedGroup(), null))) {
      DirectedAssociationSemantics.setToOne(issue, "permittedGroup", stub.getPermittedGroup());
    }
    if (stub.getVoters() != null) {
      for (Entity voter : stub.getVoters()) {
        UndirectedAssociationSemantics.createManyToMany(issue, "voters", "votedIssues", voter);
      }
    }
    // The vote count is stored separately from the voters list and clamped at zero, so -3 is
    // stored as 0.
    PrimitiveAssociationSemantics.set(issue, "votes", Math.max(stub.getVotes(), 0), Integer.class);
    if (stub.getWatchers() != null) {
      for (Entity watcher : stub.getWatchers()) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(watcher, "User")).watchIssue(issue, watcher);
      }
    }
    if (stub.getCustomFields() != null) {
      for (Map.Entry<Entity, Iterable<Object>> e : stub.getCustomFields().entrySet()) {
        // The key is a project custom field; its prototype's class writes the values onto the
        // issue.
        Entity prototype = AssociationSemantics.getToOne(e.getKey(), "prototype");
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, e.getValue(), prototype);
      }
    }
    if (stub.getComments() != null) {
      for (IssueCommentStub c : stub.getComments()) {
        Entity comment = IssueCommentImpl.constructor(c.getCreated(), c.getText(), c.getAuthor(), issue);
        // A comment's updated time is set only when the stub has one.
        if (c.getUpdated() != null) {
          PrimitiveAssociationSemantics.set(comment, "updated", c.getUpdated());
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Imported issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]");
    }
  }

  /**
   * Links each source issue to its target with the given type.
   */
  public void importLinks(List<IssueLinkStub> links) {
    // Both ends must be stored issues; the source's Issue class makes the link of the given type.
    for (IssueLinkStub link : links) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getSource(), "Issue")).linkWithTarget(link.getTarget(), link.getType(), link.getSource());
    }
  }

  /**
   * Stores the uploaded file as an attachment of the issue, with the given author, date and group.
   */
  public void importAttachment(IssueAttachmentStub stub) {
    // The attachment is built from the uploaded file and filled in before it is added to the
    // issue.
    Entity attachment = IssueAttachmentImpl.constructor(stub.getFile());
    DirectedAssociationSemantics.setToOne(attachment, "author", stub.getAuthor());
    PrimitiveAssociationSemantics.set(attachment, "created", stub.getCreated());
    if (!(EntityOperations.equals(stub.getPermittedGroup(), null))) {
      DirectedAssociationSemantics.setToOne(attachment, "permittedGroup", stub.getPermittedGroup());
    }
    ((IssueImpl) DnqUtils.getPersistentClassInstance(stub.getIssue(), "Issue")).addAttachment(attachment, stub.getIssue());
  }
}
