/*
 * Drives mail fetching against GreenMail. Each test delivers messages to a POP3 account, builds a
 * mailbox entity pointing at that server with one rule bound to the prepared project, and starts a
 * fetch through the MailBox page or the Quartz schedule. It then inspects the stored comments, the
 * mailbox's status and seen messages, MailRuleImpl's log, or the mail root received. Every test
 * uses a login of its own, so its fetch reads only the messages delivered for it. Entities are
 * read and written only inside InProgram.inSession work.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import java.io.StringWriter;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.user.password.MailServer;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Assert;
import org.junit.Test;

/** Fetching a mailbox held by GreenMail's POP3 server ("Fetch" on the MailBox page, and the schedule); replies go to the author. */
public class MailboxImplTest {
  /**
   * Builds, in one session, a mailbox at localhost on GreenMail's POP3 port with one rule that
   * reads INBOX into the prepared project, with root as maintainer. The rule is aggregated under
   * the mailbox through the "rules"/"mailbox" pair. The entity is returned so later sessions can
   * read its status, lastFetch and seen messages.
   */
  private static Entity mailbox(final String login, final String password) throws Exception {
    final GreenMail mail = MailServer.get();
    return InProgram.inSession(new InProgram.Work<Entity>() {
      public Entity run() {
        // Most mails here come from root@localhost; giving root that address lets the sender be
        // matched to root and lets replies be awaited in GreenMail.
        PrimitiveAssociationSemantics.set(InProgram.users().getRoot(), "email", "root@localhost", String.class);
        Entity mailbox = MailboxImpl.constructor();
        PrimitiveAssociationSemantics.set(mailbox, "host", "localhost", String.class);
        // The port is read from the running GreenMail instance rather than fixed, so the mailbox
        // follows whatever port the server bound.
        PrimitiveAssociationSemantics.set(mailbox, "port", mail.getPop3().getPort(), Integer.class);
        PrimitiveAssociationSemantics.set(mailbox, "socketTimeout", 30, Integer.class);
        PrimitiveAssociationSemantics.set(mailbox, "login", login, String.class);
        PrimitiveAssociationSemantics.set(mailbox, "password", password, String.class);
        Entity rule = MailRuleImpl.constructor();
        PrimitiveAssociationSemantics.set(rule, "folder", "INBOX", String.class);
        DirectedAssociationSemantics.setToOne(rule, "project", ProjectImpl.findProject(PreparedDatabase.PROJECT));
        DirectedAssociationSemantics.setToOne(rule, "maintainer", InProgram.users().getRoot());
        AggregationAssociationSemantics.setManyToOne(mailbox, "rules", "mailbox", rule);
        return mailbox;
      }
    });
  }

  /** Clicks the mailbox's "Fetch" link on the MailBox page and waits for the fetch to end. */
  private static void fetchNow(final Entity mailbox) throws Exception {
    // The same work is run for the reading before the click and for every poll after it, each
    // through its own inSession call.
    InProgram.Work<Long> lastFetch = new InProgram.Work<Long>() {
      public Long run() {
        return PrimitiveAssociationSemantics.get(mailbox, "lastFetch", Long.class, null);
      }
    };
    Long before = InProgram.inSession(lastFetch);
    // The event name embeds the mailbox id with '-' replaced by '_' to match the Fetch link's
    // component name; an id written 12-3 gives "SmartAdmin.M.ms.mfc_12_3.run:click".
    Pages.postEvent("/MailBox", "SmartAdmin.M.ms.mfc_" + mailbox.getId().toString().replace('-', '_') + ".run:click", "");
    long end = System.currentTimeMillis() + 20000;
    // The fetch counts as ended once lastFetch changes, polled every 200 ms for up to 20 seconds.
    // Both values go through String.valueOf, so a null before the first fetch becomes "null" and
    // compares without a NullPointerException.
    while (String.valueOf(before).equals(String.valueOf(InProgram.inSession(lastFetch)))) {
      Assert.assertTrue("fetch did not end", System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }

  /** Root mails the text to login@localhost, whose password is pw. */
  private static void deliver(String login, String subject, String text) throws Exception {
    deliver("root@localhost", login, subject, text);
  }

  /**
   * Builds a plain-text message and delivers it straight into GreenMail. setUser gives
   * login@localhost the password "pw", which is why the tests build their mailboxes for delivered
   * logins with "pw".
   */
  private static void deliver(String from, String login, String subject, String text) throws Exception {
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setFrom(new InternetAddress(from));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress(login + "@localhost"));
    message.setSubject(subject);
    message.setText(text);
    MailServer.get().setUser(login + "@localhost", login, "pw").deliver(message);
  }

  /**
   * Appends each comment's text followed by "|", so comments "a" and "b" give "a|b|" and an issue
   * without comments gives "". It reads entities, so it must be called inside a session.
   */
  private static String comments(long issue) {
    String texts = "";
    for (Entity comment : AssociationSemantics.getToMany(InProgram.issue(issue), "comments")) {
      texts += PrimitiveAssociationSemantics.getBlobAsString(comment, "text") + "|";
    }
    return texts;
  }

  @Test
  public void mailNamingAnIssueBecomesItsComment() throws Exception {
    // The subject names DEMO-1 after "Re:", so the body is expected to become a comment on that
    // issue.
    deliver("inbox", "Re: DEMO-1 The first issue", "Answered by mail.");
    final Entity mailbox = mailbox("inbox", "pw");
    fetchNow(mailbox);
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        String texts = comments(1);
        Assert.assertTrue(texts, texts.contains("Answered by mail."));
        // The first seen message must be linked to the issue the mail was applied to.
        Entity seen = AssociationSemantics.getToMany(mailbox, "seenMessages").iterator().next();
        Assert.assertFalse(EntityOperations.equals(AssociationSemantics.getToOne(seen, "issue"), null));
        Assert.assertEquals("Finished mail fetching", PrimitiveAssociationSemantics.get(mailbox, "status", String.class, null));
        return null;
      }
    });
    // The reply to the author keeps the mail's subject and, since the author is root, arrives at
    // root@localhost.
    MimeMessage reply = MailServer.await("root@localhost", "Re: DEMO-1 The first issue");
    Assert.assertNotNull("no reply", reply);
    Assert.assertTrue(GreenMailUtil.getBody(reply), GreenMailUtil.getBody(reply).contains("automatically created"));
  }

  /** Only the leading reply prefix is stripped from the subject; "Core:" inside it stays whole. */
  @Test
  public void replyPrefixIsStrippedOnlyAtTheStart() throws Exception {
    // The subject holds a second colon after the issue id; a reply under the same subject shows
    // the mail was still matched to DEMO-1.
    deliver("prefix", "Re: DEMO-1 Core: dump", "Core dumps.");
    fetchNow(mailbox("prefix", "pw"));
    Assert.assertNotNull("no reply", MailServer.await("root@localhost", "Re: DEMO-1 Core: dump"));
  }

  @Test
  public void wrongPasswordIsKeptAsStatus() throws Exception {
    // The account exists with password "right" while the mailbox logs in with "wrong", so the POP3
    // login is refused.
    MailServer.get().setUser("other@localhost", "other", "right");
    final Entity mailbox = mailbox("other", "wrong");
    fetchNow(mailbox);
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        String status = PrimitiveAssociationSemantics.get(mailbox, "status", String.class, null);
        Assert.assertTrue(status, status.startsWith("Authentication failed"));
        // lastFetch is set even after the failure, which is also what lets fetchNow return.
        Assert.assertNotNull(PrimitiveAssociationSemantics.get(mailbox, "lastFetch", Long.class, null));
        return null;
      }
    });
  }

  /** A mail naming no issue would be a new issue: the licence refuses it, it stays unseen, and the next mail is still handled. */
  @Test
  public void newIssueFromMailStopsAtLicenceLimit() throws Exception {
    StringWriter log = new StringWriter();
    // The refusal is only logged, so an appender on MailRuleImpl's logger captures it for the
    // assertion.
    Logger.getLogger(MailRuleImpl.class).addAppender(new WriterAppender(new SimpleLayout(), log));
    deliver("fresh", "Printing fails", "Reported by mail.");
    // This mail is delivered after the refused one; its comment on DEMO-2 shows that the fetch
    // went on past the refusal.
    deliver("fresh", "Re: DEMO-2 The second issue", "Second mail.");
    final Entity mailbox = mailbox("fresh", "pw");
    fetchNow(mailbox);
    Assert.assertTrue(log.toString(), log.toString().contains("Can't create issue due to license restrictions: issues limit exceeded."));
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Assert.assertTrue(comments(2), comments(2).contains("Second mail."));
        // Only the applied mail is recorded as seen; the refused one is not.
        Assert.assertEquals(1, AssociationSemantics.getToManySize(mailbox, "seenMessages"));
        Assert.assertEquals("Finished mail fetching", PrimitiveAssociationSemantics.get(mailbox, "status", String.class, null));
        return null;
      }
    });
  }

  /** A sender no user has: a rule's default policy (the one its dialog preselects) makes a user for him, which the licence refuses. */
  @Test
  public void unknownSenderIsResolvedByTheRulesPolicy() throws Exception {
    StringWriter log = new StringWriter();
    Logger.getLogger(MailRuleImpl.class).addAppender(new WriterAppender(new SimpleLayout(), log));
    // stranger@localhost matches no user, so the rule's policy has to resolve the sender.
    deliver("stranger@localhost", "stranger", "Re: DEMO-1 The first issue", "From a stranger.");
    fetchNow(mailbox("stranger", "pw"));
    Assert.assertTrue(log.toString(), log.toString().contains("Can't create user due to license restrictions: users limit exceeded."));
  }

  /** Under a policy that only finds existing users, a stranger's mail is told to the rule's maintainer (root), quoted, once however often it is fetched; a mail that works is not. */
  @Test
  public void maintainerIsToldOfAnUnknownSenderOnly() throws Exception {
    deliver("nobody@localhost", "finder", "Re: DEMO-1 The first issue", "Who sends this");
    deliver("finder", "Re: DEMO-2 The second issue", "Sent by root.");
    final Entity mailbox = mailbox("finder", "pw");
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity rule = AssociationSemantics.getToMany(mailbox, "rules").iterator().next();
        // The policy is swapped in its own session before any fetch, so both fetches already use
        // it.
        AggregationAssociationSemantics.setOneToOne(rule, "fromPolicy", "mailMapping", DefaultUserPolicyImpl.constructor(null));
        return null;
      }
    });
    fetchNow(mailbox);
    // The second fetch reads the stranger's mail again, and the count below requires that root is
    // still told only once.
    fetchNow(mailbox);
    MimeMessage notice = MailServer.await("root@localhost", "Who sends this");
    Assert.assertNotNull("no notice", notice);
    Assert.assertTrue(GreenMailUtil.getBody(notice), GreenMailUtil.getBody(notice).contains("nobody@localhost"));
    Assert.assertNotNull("no reply", MailServer.await("root@localhost", "Sent by root."));
    // Counts notices by the quoted text among all mail root received, and fails if the working
    // mail's text ever appears in a problem notice.
    int notices = 0;
    for (MimeMessage m : MailServer.get().getReceivedMessagesForDomain("root@localhost")) {
      String body = GreenMailUtil.getBody(m);
      Assert.assertFalse(body, body.contains("Sent by root.") && body.contains("following problem"));
      notices += body.contains("Who sends this") ? 1 : 0;
    }
    Assert.assertEquals(1, notices);
  }

  /** Quartz fetches every mailbox on the stored schedule. */
  @Test
  public void mailIsFetchedOnSchedule() throws Exception {
    deliver("timed", "Re: DEMO-2 The second issue", "Fetched on schedule.");
    mailbox("timed", "pw");
    // This Quartz expression fires every second, well within the 20-second wait below.
    schedule("* * * * * ?");
    try {
      long end = System.currentTimeMillis() + 20000;
      while (!InProgram.inSession(new InProgram.Work<String>() {
        public String run() {
          return comments(2);
        }
      }).contains("Fetched on schedule.")) {
        Assert.assertTrue("not fetched on schedule", System.currentTimeMillis() < end);
        Thread.sleep(200);
      }
    } finally {
      // Puts back an expression that fires at the top of each hour, even when the wait fails, so
      // later tests are not fetched every second.
      schedule("0 0 * * * ?");
    }
  }

  /**
   * Takes the mailboxSettings entity from the service locator and sets its cron expression through
   * the MailboxSettingsImpl persistent class, inside a session so the change is stored.
   */
  private static void schedule(final String cron) throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity settings = (Entity) ServiceLocator.getBean("mailboxSettings");
        ((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "MailboxSettings")).setCronExpression(cron, settings);
        return null;
      }
    });
  }
}
