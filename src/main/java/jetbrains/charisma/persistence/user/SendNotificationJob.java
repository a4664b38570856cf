/*
 * Delivers one notification to one user over Jabber, email, or both. The constructors capture the
 * recipient, sender, reason, header and the callbacks that render the subject and bodies, and they
 * build the job id. execute opens a transient session when none is active and calls
 * sendNotification. sendNotification runs as the recipient, checks profile and global settings for
 * each channel, and sets mail headers so that messages about the same issue form a thread.
 * NotificationJobProcessor may overwrite issue and reason before the job runs.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.smartui.watchFolder.NotificationAnalyzerJob;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class SendNotificationJob extends CharismaJob {
  
  /**
   * Threading headers. The References header is always set to the final In-Reply-To value, which
   * can be null.
   */
  private static final String IN_REPLY_TO_HEADER = "In-Reply-To";
  private static final String REFERENCES_HEADER = "References";
  /**
   * Every sent mail carries this header, with the notification header's display value rather than
   * its alias.
   */
  public static final String X_CHARISMA_HEADER = "X-Charisma";

  Entity from;
  /**
   * Starts as the from address of the templateMessage bean. It is replaced by the sender's own
   * email when their profile allows it, or by an explicit non-empty address given to the second
   * constructor.
   */
  private String fromEmail;
  Entity to;
  /**
   * subjectFunc receives (nonHistoricalIssue, recipient, header). bodyFunc receives (issue,
   * related, from, reason) and jabberBodyFunc receives (issue, related, reason). A null body skips
   * that channel.
   */
  _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subjectFunc;
  _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> bodyFunc;
  _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBodyFunc;
  Reason reason;
  NotificationHeader header;
  /**
   * Used for the subject, the Message-ID and the notifiedUsers lookup, while issue and related go
   * to the body callbacks. Only the NotificationAnalyzerJob constructor sets these three fields.
   */
  Entity nonHistoricalIssue;
  Entity issue;
  Entity related;
  /**
   * sendNotification copies this map before adding headers, so the job's own map stays unchanged
   * across runs.
   */
  private Map<String, String> mailHeaders;

  public SendNotificationJob(String suffix, Entity to, Entity from, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subjectFunc, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> emailBodyFunc, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBodyFunc, NotificationHeader notificationHeader, Reason reason, Map<String, String> mailHeaders) {
    // Job id is recipient:alias:suffix:sender. For recipient R, ASSIGNED_ISSUE, suffix "s" and no
    // sender, it is "R:AS_IS:s:". Both to and notificationHeader are dereferenced here, so neither
    // may be null.
    super(to.getId() + ":" + (notificationHeader.getAlias()) + ":" + (suffix) + ":" + (!EntityOperations.equals(from, null) ? from.getId() : ""));
    this.reason = reason;
    this.from = from;
    fromEmail = ((SimpleMailMessage) ServiceLocator.getBean("templateMessage")).getFrom();
    // The sender's own address replaces the template address only when their profile's
    // allowFromMyEmail is true and their email is non-empty.
    if (!EntityOperations.equals(from, null) && (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(from, "profile"), "allowFromMyEmail", Boolean.class, null)) {
      String email = (String) PrimitiveAssociationSemantics.get(from, "email", String.class, null);
      if (StringUtils.isNotEmpty(email)) {
        fromEmail = email;
      }
    }
    this.subjectFunc = subjectFunc;
    this.bodyFunc = emailBodyFunc;
    this.jabberBodyFunc = jabberBodyFunc;
    this.header = notificationHeader;
    this.to = to;

    // With no Jabber callback, the Jabber body falls back to the email body callback. That
    // fallback uses the sender and callback captured from the constructor's parameters.
    if (this.jabberBodyFunc == null) {
      this.jabberBodyFunc = new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
        @Override
        public String invoke(Entity issue, Entity related, Reason currentReason) {
          return emailBodyFunc.invoke(issue, related, from, currentReason);
        }
      };
    }

    // The reason is adapted to the header once, at construction time; a null reason is left as is.
    if (null != reason) {
      reason.adapt(notificationHeader);
    }
    this.mailHeaders = mailHeaders;
  }

  public SendNotificationJob(String suffix, Entity to, String fromEmail, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subjectFunc, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> bodyFunc, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBodyFunc, NotificationHeader header, Reason reason, Map<String, String> mailHeaders) {
    // Delegates with a sender of null typed as User, so getFromName yields "Server". A non-empty
    // fromEmail then overrides whatever address the delegate chose.
    this(suffix, to, DnqUtils.cast(null, "User"), subjectFunc, bodyFunc, jabberBodyFunc, header, reason, mailHeaders);
    if (StringUtils.isNotEmpty(fromEmail)) {
      this.fromEmail = fromEmail;
    }
  }

  public SendNotificationJob(NotificationAnalyzerJob job, Entity to, Entity from, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subjectFunc, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> bodyFunc, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBodyFunc, NotificationHeader header, Reason reason) {
    // Starts from an empty header map. The analyzer job's v0 becomes issue and v1 becomes related.
    this(job.suffix, to, from, subjectFunc, bodyFunc, jabberBodyFunc, header, reason, MapSequence.<String, String>fromMap(new HashMap<String, String>()));
    this.nonHistoricalIssue = job.nonHistoricalIssue;
    this.issue = job.v0;
    this.related = job.v1;
    NotificationAnalyzerJob.notificationLog.info("Sender job created:" + getId() + "; based on job " + job.getId() + ", header: [" + header.getAlias() + "], user: " + ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleNameWithLogin(to));
  }

  @SuppressWarnings("unchecked")
  public void execute() throws Throwable {
    // Marks the current thread as ignored by the rule engine unless it already is; nothing here
    // removes the mark afterwards.
    if (!((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread()) {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    }

    // The job owns the session only when none was open before: it then aborts on failure and
    // commits in finally. A session opened by a caller is left to that caller.
    boolean ownsTransientSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession $session = DnqUtils.beginTransientSession("execute_0");
    try {
      sendNotification();
    } catch (final Throwable ex) {
      if (ownsTransientSession) {
        TransientStoreUtil.abort(ex, $session);
      }
      // Runtime exceptions pass through unchanged; checked throwables are wrapped in a
      // RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransientSession) {
        TransientStoreUtil.commit($session);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void sendNotification() {
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(to);
      Entity profile = AssociationSemantics.<Entity>getToOne(to, "profile");
      boolean jabberInvoked = false;
      String jabberBody = "";
      // Jabber is sent only when the profile has not disabled it, the recipient has a Jabber
      // account name and notificationsConfig enables Jabber.
      if (!(Boolean) PrimitiveAssociationSemantics.get(profile, "disableJabberNotifications", Boolean.class, null) && (String) PrimitiveAssociationSemantics.get(to, "jabberAccountName", String.class, null) != null && (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, null)) {
        NotificationAnalyzerJob.notificationLog.info("Send jabber notification " + getId() + ", user: " + ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleNameWithLogin(to));
        // The rendered body is kept so that the plain-text email branch can reuse it instead of
        // invoking the callback again.
        jabberBody = jabberBodyFunc.invoke(issue, related, reason);
        jabberInvoked = true;
        if (jabberBody != null) {
          JabberMessageBuilder builder = new JabberMessageBuilder();
          builder.setService(((JabberService) ServiceLocator.getBean("jabberService")));
          builder.addTo((String) PrimitiveAssociationSemantics.get(to, "jabberAccountName", String.class, null), null);
          builder.setText(jabberBody, true);
          builder.send();
        }
      }

      // Email needs the same three conditions: notifications not disabled in the profile, an email
      // address, and SMTP enabled in notificationsConfig.
      if (!(Boolean) PrimitiveAssociationSemantics.get(profile, "disableEmailNotifications", Boolean.class, null) && (String) PrimitiveAssociationSemantics.get(to, "email", String.class, null) != null && (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null)) {
        NotificationAnalyzerJob.notificationLog.info("Send email notification " + getId() + ", user: " + ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleNameWithLogin(to));
        // Works on a copy of mailHeaders and makes sure an In-Reply-To key exists, possibly with a
        // null value.
        Map<String, String> currentEmailHeaders = MapSequence.<String, String>fromMap(new HashMap<String, String>());
        MapSequence.<String, String>fromMap(currentEmailHeaders).putAll(mailHeaders);
        if (!(MapSequence.<String, String>fromMap(currentEmailHeaders).containsKey(IN_REPLY_TO_HEADER))) {
          MapSequence.<String, String>fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, null);
        }
        // True when the recipient is already in the issue's notifiedUsers; this decides whether
        // the mail is a reply in the thread.
        boolean alreadyNotified = QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(nonHistoricalIssue, "notifiedUsers")), to);
        String body = bodyFunc.invoke(issue, related, from, reason);
        if (body != null) {
          String id;
          String hostName = ((JavaMailSenderImpl) ((JavaMailSender) ServiceLocator.getBean("mailSender"))).getHost();
          if (EntityOperations.equals(nonHistoricalIssue, null)) {
            id = "<System" + java.lang.Long.toString(System.currentTimeMillis()) + "@" + hostName + ">";
          } else {
            String idString = "<" + nonHistoricalIssue.getId().toString() + "@" + hostName + ">";
            if (alreadyNotified) {
              id = "<Issue" + java.lang.Long.toString(System.currentTimeMillis()) + "@" + hostName + ">";
              if (MapSequence.<String, String>fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER) == null) {
                MapSequence.<String, String>fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, idString);
              }
            } else {
              id = idString;
            }
          }
          // References copies In-Reply-To, so it is null whenever no reply target was set.
          MapSequence.<String, String>fromMap(currentEmailHeaders).put(REFERENCES_HEADER, MapSequence.<String, String>fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER));

          // For plain-text users the email body only gates sending. The text is the Jabber body,
          // or a freshly rendered one, converted to plain text.
          if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(to, "profile"), "plainTextEmails", Boolean.class, null)) {
            MailMessageBuilder builder = new MailMessageBuilder();
            builder.setService(((MailingService) ServiceLocator.getBean("mailingService")));
            builder.addCustomHeaders(currentEmailHeaders);
            builder.setFrom(fromEmail, getFromName());
            builder.addTo((String) PrimitiveAssociationSemantics.get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
            builder.setSubject(subjectFunc.invoke(nonHistoricalIssue, to, header));
            builder.addCustomHeader("Message-ID", id);
            builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
            String text = PlainTextUtil.toPlainText(jabberInvoked ? jabberBody : jabberBodyFunc.invoke(issue, related, reason));
            builder.setText(text, false);
            builder.send();
          } else {
            // HTML users get a multipart message: the body as HTML plus its plain-text conversion.
            MailMessageBuilder builder = new MailMessageBuilder();
            builder.setService(((MailingService) ServiceLocator.getBean("mailingService")));
            builder.addCustomHeaders(currentEmailHeaders);
            builder.setFrom(fromEmail, getFromName());
            builder.addTo((String) PrimitiveAssociationSemantics.get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
            builder.setSubject(subjectFunc.invoke(nonHistoricalIssue, to, header));
            builder.addCustomHeader("Message-ID", id);
            String plainText = PlainTextUtil.toPlainText(body);
            String htmlText = body;
            builder.setText(plainText, htmlText);
            builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
            builder.send();
          }
        }
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * The sender's visible name, or "Server" when the job has no sending user.
   */
  private String getFromName() {
    return !EntityOperations.equals(from, null) ? ((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).getVisibleName(from) : "Server";
  }
}
