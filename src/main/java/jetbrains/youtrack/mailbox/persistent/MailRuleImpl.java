/*
 * Turns fetched mail into comments or new issues under one mail rule. process walks the rule's
 * folder through the fetcher. It skips mail already recorded for the mailbox or refused by
 * accepts, and passes the rest to handle. handle resolves the sender, lets findIssue choose
 * between a comment and a new issue, records the outcome through SeenMessageImpl and sends notices
 * through reply. applyCommand runs the rule's command on a new issue. Each mail's changes are
 * committed or aborted on their own, so a failing mail leaves the mails already handled in place.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.CharismaNotificationHeader;
import jetbrains.charisma.persistence.user.NotificationHeader;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.fetch.MessageIdUtils;
import jetbrains.youtrack.mailbox.notifications.BadCommandNotification_HtmlTemplateComponent;
import jetbrains.youtrack.mailbox.notifications.BadEmailNotification_HtmlTemplateComponent;
import jetbrains.youtrack.mailbox.notifications.CommentFromEmailSubmitted_HtmlTemplateComponent;
import jetbrains.youtrack.mailbox.notifications.IssueFromEmailSubmitted_HtmlTemplateComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistent class for "MailRule" entities: which mail of a mailbox folder ("folder", optionally
 * only mail to "to") becomes issues in "project". The sender is turned into a user by the rule's
 * from-policy. A mail whose subject names an issue of the project (or that answers a mail already
 * turned into an issue) becomes a comment on it; any other becomes a new issue, to which the rule's
 * "command" is applied. Every mail handled is recorded as seen, so it is handled once, and its
 * author is told by mail what it became. The rule's maintainer is told of a sender that can't be
 * resolved and of a command that fails.
 */
public class MailRuleImpl extends BasePersistentClassImpl {
  /**
   * Name this class registers itself under in run; constructor looks the instance up again by the
   * same name.
   */
  private static String __ENTITY_TYPE__ = "MailRule";
  protected static Log log = LogFactory.getLog(MailRuleImpl.class);

  public void run() {
    // constructor fetches the instance registered here, so this registration has to happen before
    // any rule is built.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Defaults for a new rule: mail stays in the folder after fetching, automatic replies are
    // filtered out, and senders are mapped by an auto-create-user policy.
    PrimitiveAssociationSemantics.set(entity, "deleteAfterFetch", false, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "filterAutoReplies", true, Boolean.class);
    AggregationAssociationSemantics.setOneToOne(entity, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    return entity;
  }

  public static Entity constructor() {
    return ((MailRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public void process(EmailFetcher fetcher, final Entity rule) {
    final Entity mailbox = AssociationSemantics.getToOne(rule, "mailbox");
    // An unset flag reads as false, so mail is deleted only when deleteAfterFetch is explicitly
    // true.
    final boolean delete = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(rule, "deleteAfterFetch", Boolean.class, false));
    fetcher.foreachMessage((String) PrimitiveAssociationSemantics.get(rule, "folder", String.class, null), !delete, new _FunctionTypes._return_P1_E0<Boolean, Message>() {
      public Boolean invoke(Message message) {
        try {
          FetchedMessage fetched = new FetchedMessage(message, MessageIdUtils.getMessageId(message));
          // The seen check comes first and short-circuits, so mail already recorded for this
          // mailbox is never tested or handled again.
          if (EntityOperations.equals(SeenMessageImpl.findMessage(mailbox, fetched.getId()), null) && accepts(fetched, rule)) {
            handle(fetched, mailbox, rule);
            // Committing before the DELETED flag is set means a mail is flagged only after its
            // issue or comment and seen record are stored. If the commit throws, the flag stays
            // unset and the catch below aborts.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            if (delete) {
              message.setFlag(Flags.Flag.DELETED, true);
            }
          }
        } catch (MessagingException e) {
          // Only this mail's uncommitted changes are dropped; mails handled earlier were already
          // committed.
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          if (log.isWarnEnabled()) {
            log.warn("Can't process mail message", e);
          }
        } catch (RuntimeException e) {
          // A mail the program refuses (a new issue over the licence limit, say) drops its changes
          // and stays unseen for a later fetch; the mails after it are still handled.
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          if (log.isErrorEnabled()) {
            log.error("Can't process mail message", e);
          }
        }
        // Always true, so one failing mail never stops the walk over the rest of the folder.
        return true;
      }
    });
  }

  /**
   * Mail to the rule's address (when one is set), and no automatic replies when those are
   * filtered out.
   */
  private static boolean accepts(FetchedMessage message, Entity rule) throws MessagingException {
    String to = (String) PrimitiveAssociationSemantics.get(rule, "to", String.class, null);
    // With no address set, mail to any recipient is accepted.
    if (StringUtils.isNotEmpty(to)) {
      boolean found = false;
      for (String recipient : message.getRecipients()) {
        found = found || to.trim().equalsIgnoreCase(recipient);
      }
      if (!found) {
        return false;
      }
    }
    // Unset reads as true, so automatic replies are dropped unless filtering is switched off.
    if (Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(rule, "filterAutoReplies", Boolean.class, true))) {
      String[] autoSubmitted = message.getMessage().getHeader("Auto-Submitted");
      // Only the first Auto-Submitted value counts; any value other than "no" (trimmed, any case)
      // marks the mail as automatic. "auto-replied", which reply itself sets, is refused.
      if (autoSubmitted != null && autoSubmitted.length > 0 && !"no".equalsIgnoreCase(autoSubmitted[0].trim())) {
        return false;
      }
      // Any X-Autoreply header, whatever its value, refuses the mail.
      if (message.getMessage().getHeader("X-Autoreply") != null) {
        return false;
      }
    }
    return true;
  }

  private static void handle(FetchedMessage message, Entity mailbox, Entity rule) throws MessagingException {
    Entity fromPolicy = AssociationSemantics.getToOne(rule, "fromPolicy");
    // The pair holds the user and a password. A non-null password is what later marks the user as
    // newly created in the author's notice.
    Tuples._2<Entity, String> resolved = ((FromPolicyImpl) DnqUtils.getPersistentClassInstance(fromPolicy, "FromPolicy")).resolveUser(message.getFromName(), message.getFromEmail(), fromPolicy);
    Entity user = resolved == null ? null : resolved._0();
    // A null pair and a null user are treated alike: the maintainer is told and the mail is
    // recorded with a null user, so it is not tried again.
    if (EntityOperations.equals(user, null)) {
      if (log.isInfoEnabled()) {
        log.info("No user for mail from " + message.getFromEmail());
      }
      Entity maintainer = AssociationSemantics.getToOne(rule, "maintainer");
      // Splitting on "\r?\n" handles both CRLF and LF bodies, giving the template one line per
      // quoted line.
      reply("f", message, rule, maintainer, new BadEmailNotification_HtmlTemplateComponent(new HashMap<String, Object>()).append$UserFullName((String) PrimitiveAssociationSemantics.get(maintainer, "fullName", String.class, null)).append$FromEmail(message.getFromEmail()).append$InReplyToMessageText(Arrays.asList(message.getTextBody().split("\r?\n"))).asString());
      SeenMessageImpl.noPermissionsUser(mailbox, message, user);
      return;
    }
    UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    if (userImpl.isBanned(user)) {
      // Mail from a banned user is only recorded as seen: no issue, no comment and no reply.
      SeenMessageImpl.fromBannedUser(mailbox, message, user);
      return;
    }
    Entity project = AssociationSemantics.getToOne(rule, "project");
    // The issue is found before the sender becomes the principal, so the search itself doesn't run
    // with the sender's rights.
    Entity issue = findIssue(message, mailbox, project);
    PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // Permission checks and entity creation run as the sender. The finally clause clears this on
    // every path, including the early returns and exceptions.
    principalManager.setTemporaryServerPrincipal(user);
    try {
      if (!EntityOperations.equals(issue, null)) {
        if (!userImpl.hasPermission(PermissionImpl.CREATE_COMMENT.get(), project, user)) {
          // Without the right to comment, the mail is recorded as seen with no reply, so it is not
          // retried.
          SeenMessageImpl.noPermissionsUser(mailbox, message, user);
          return;
        }
        Entity comment = IssueCommentImpl.constructor(message.getTextBody(), user, issue);
        SeenMessageImpl.commentCreated(mailbox, message, comment);
        // The comment and its seen record are committed before the reply. A failure in reply then
        // can't drop the comment, because process only aborts uncommitted work.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        reply("m", message, rule, user, new CommentFromEmailSubmitted_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(user).append$IssueComment(comment).append$Password(resolved._1()).append$NewUserCreated(resolved._1() != null).append$InReplyToMessageText(Arrays.asList(message.getTextBody().split("\r?\n"))).append$RuleMaintainer(AssociationSemantics.getToOne(rule, "maintainer")).asString());
      } else {
        if (!userImpl.hasPermission(PermissionImpl.CREATE_ISSUE.get(), project, user)) {
          SeenMessageImpl.noPermissionsUser(mailbox, message, user);
          return;
        }
        issue = IssueImpl.constructor(user, project);
        PrimitiveAssociationSemantics.set(issue, "summary", FetchedMessage.stripSubject(message.getSubject()), String.class);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", message.getTextBody());
        // attachments may be null, in which case the new issue gets none.
        Iterable<Entity> attachments = message.getAttacments(new HashSet<String>());
        if (attachments != null) {
          for (Entity attachment : attachments) {
            DirectedAssociationSemantics.createToMany(issue, "attachments", attachment);
          }
        }
        // The issue is recorded as seen before the command runs. A failing command leaves the
        // issue in place and only adds a commandFailed record and a notice to the maintainer.
        SeenMessageImpl.issueCreated(mailbox, message, issue);
        ICommandList failed = applyCommand((String) PrimitiveAssociationSemantics.get(rule, "command", String.class, null), issue);
        if (failed != null) {
          SeenMessageImpl.commandFailed(mailbox, message);
        }
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The author is told of the new issue even when the command failed; the maintainer then
        // gets a separate notice.
        reply("m", message, rule, user, new IssueFromEmailSubmitted_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(user).append$Issue(issue).append$Password(resolved._1()).append$NewUserCreated(resolved._1() != null).append$InReplyToMessageText(Arrays.asList(message.getTextBody().split("\r?\n"))).append$RuleMaintainer(AssociationSemantics.getToOne(rule, "maintainer")).asString());
        if (failed != null) {
          Entity maintainer = AssociationSemantics.getToOne(rule, "maintainer");
          reply("f", message, rule, maintainer, new BadCommandNotification_HtmlTemplateComponent(new HashMap<String, Object>()).append$UserFullName((String) PrimitiveAssociationSemantics.get(maintainer, "fullName", String.class, null)).append$FromEmail(message.getFromEmail()).append$CommandList(failed).append$InReplyToMessageText(Arrays.asList(message.getTextBody().split("\r?\n"))).asString());
        }
      }
    } finally {
      principalManager.unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Tells the author what the mail became ("m"), or the maintainer what failed ("f"): from the rule's
   * address (the templates' one when none is set), in the mail's thread. The body is made after the
   * change is committed, so ids are final.
   */
  private static void reply(String kind, FetchedMessage message, Entity rule, Entity user, final String body) throws MessagingException {
    // The prefix is always added: a subject "Re: Login fails" becomes "Re: Re: Login fails".
    final String subject = "Re: " + message.getSubject();
    Map<String, String> headers = new HashMap<String, String>();
    // marked as an automatic reply, so that no mailbox turns it into an issue again
    headers.put("Auto-Submitted", "auto-replied");
    if (message.getId() != null) {
      // Without a message id there is no In-Reply-To header, and the notification key ends in
      // "null" through string concatenation.
      headers.put("In-Reply-To", "<" + message.getId() + ">");
    }
    ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).instantUnconditionalNotify(kind + message.getId(), new _FunctionTypes._return_P3_E0<String, Entity, Entity, NotificationHeader>() {
      public String invoke(Entity issue, Entity to, NotificationHeader header) {
        return subject;
      }
    }, (String) PrimitiveAssociationSemantics.get(rule, "to", String.class, null), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
      public String invoke(Entity issue, Entity related, Entity from, Reason reason) {
        return body;
      }
    }, null, CharismaNotificationHeader.SIMPLE, null, headers, user);
  }

  /**
   * The issue of the project named in the subject, else the issue an earlier mail of the same
   * thread became.
   */
  private static Entity findIssue(FetchedMessage message, Entity mailbox, Entity project) throws MessagingException {
    // Only ids with the project's short name are looked for. fromId may still find nothing, and
    // the null check below then falls through to the thread lookup.
    String id = FetchedMessage.getSubjectIssueId((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), message.getSubject());
    Entity issue = id == null ? null : IssueImpl.fromId(id);
    if (!EntityOperations.equals(issue, null)) {
      return issue;
    }
    for (String related : message.getRelatedIds()) {
      Entity seen = SeenMessageImpl.findMessage(mailbox, related);
      // The first related id whose seen record has an issue wins. Records without one, such as
      // refused mail, are skipped.
      if (!EntityOperations.equals(seen, null) && !EntityOperations.equals(AssociationSemantics.getToOne(seen, "issue"), null)) {
        return AssociationSemantics.getToOne(seen, "issue");
      }
    }
    return null;
  }

  /**
   * Applies the command to the new issue; the parsed command when it can't be applied, else null.
   */
  private static ICommandList applyCommand(String command, Entity issue) {
    // A null or blank command counts as success: nothing runs and null is returned.
    if (StringUtils.isBlank(command)) {
      return null;
    }
    // The context is the issue's project with only the new issue selected, so the command acts on
    // that issue alone.
    Context context = new Context(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue));
    List<Entity> selected = new ArrayList<Entity>();
    selected.add(issue);
    context.setSelectedIssues(selected);
    ICommandList commandList = CommandUtil.parse(command, context);
    if (commandList.hasErrors()) {
      // A command with parse errors is not executed at all; the caller passes the parsed list on
      // to the maintainer's notice.
      return commandList;
    }
    // An exception thrown here passes up through handle to process, which aborts this mail's
    // uncommitted changes, including the new issue.
    commandList.execute(null);
    return null;
  }
}
