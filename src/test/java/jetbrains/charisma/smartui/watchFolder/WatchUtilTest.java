/*
 * Tests that issue changes reach root by mail and chat. Each test first gives root a mail address
 * and turns on notifications for his own changes. It then sets the wait before sending to 0, makes
 * a change, and waits for the message on the local servers. A finally block puts back the wait and
 * undoes the change. Two tests share commentOnWatchedIssue, which stars DEMO-1, comments on it and
 * returns the mail that arrives.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.mail.internet.MimeMessage;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.user.password.MailServer;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.notifications.runtime.spring.JabberServer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

/** A comment on an issue that the watcher starred is mailed (GreenMail) and sent by Jabber (Vysper) to the watcher. */
public class WatchUtilTest {
  @Test
  public void commentOnWatchedIssueReachesWatcherByMailAndJabber() throws Exception {
    MimeMessage found = commentOnWatchedIssue("A comment for the watcher.");
    Assert.assertNotNull("no notification arrived", found);
    Assert.assertTrue(found.getSubject(), found.getSubject().contains("DEMO-1"));
    // Waits for the chat message holding the comment text and checks that it names DEMO-1.
    String chat = JabberServer.await("A comment for the watcher.");
    Assert.assertTrue(chat, chat.contains("New comment") && chat.contains("DEMO-1"));
  }

  /** A Jabber message that can't be sent (the program's Jabber password is wrong) leaves the mail of the same notification. */
  @Test
  public void mailGoesOutWhenJabberFails() throws Exception {
    JabberServer.get();
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // The admin setup path sets a wrong Jabber password, and finally sets it back to "pw".
    c.request("POST", "/rest/admin/setup?jabber-password=wrong", null, null);
    try {
      Assert.assertNotNull("no notification mailed", commentOnWatchedIssue("A comment while Jabber fails."));
    } finally {
      c.request("POST", "/rest/admin/setup?jabber-password=pw", null, null);
    }
  }

  /** Root, who reported DEMO-2 ("Reported by me" notifications on), hears of a field change, a state change and the Star tag. */
  @Test
  public void fieldStateAndTagChangesAreMailed() throws Exception {
    MailServer.get();
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity root = InProgram.users().getRoot();
        // Root needs an address for the mail and the profile flag set, because he makes the
        // changes himself.
        PrimitiveAssociationSemantics.set(root, "email", "root@localhost", String.class);
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(root, "profile"), "notifyMeOnMychanges", true, Boolean.class);
        return null;
      }
    });
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // The old wait is kept so the finally block can put it back.
    long wait = NotificationJobProcessor.getTimeToWaitBeforeSend();
    NotificationJobProcessor.setTimeToWaitBeforeSend(0);
    try {
      // Each pair holds a command, with %20 for spaces, and text the mail must contain; for
      // example, "Priority%20Show-stopper" must bring a mail containing "Show-stopper".
      for (String[] change : new String[][]{{"Priority%20Show-stopper", "Show-stopper"}, {"State%20Incomplete", "Incomplete"}, {"tag%20Star", "Tagged] Issue DEMO-2"}}) {
        c.request("POST", "/rest/issue/DEMO-2/execute?command=" + change[0], null, null);
        MimeMessage found = MailServer.await("root@localhost", change[1]);
        Assert.assertNotNull("no mail on " + change[0], found);
        Assert.assertTrue(found.getSubject(), found.getSubject().contains("DEMO-2"));
      }
    } finally {
      NotificationJobProcessor.setTimeToWaitBeforeSend(wait);
      // One command resets the priority, the state and the Star tag.
      c.request("POST", "/rest/issue/DEMO-2/execute?command=Priority%20Normal%20State%20Submitted%20untag%20Star", null, null);
    }
  }

  /** Root stars DEMO-1 and comments it; the notification mailed to him. */
  private static MimeMessage commentOnWatchedIssue(final String text) throws Exception {
    MailServer.get();
    JabberServer.get();
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity root = InProgram.users().getRoot();
        PrimitiveAssociationSemantics.set(root, "email", "root@localhost", String.class);
        PrimitiveAssociationSemantics.set(root, "jabberAccountName", "root@localhost", String.class);
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(root, "profile"), "notifyMeOnMychanges", true, Boolean.class);
        // The Star tag on DEMO-1 makes root its watcher.
        IssueTagImpl.addTag(InProgram.issue(1), IssueTagImpl.getTag(root, "Star", true));
        return null;
      }
    });
    // notifications wait a minute to merge changes; the test does not
    long wait = NotificationJobProcessor.getTimeToWaitBeforeSend();
    NotificationJobProcessor.setTimeToWaitBeforeSend(0);
    try {
      InProgram.inSession(new InProgram.Work<Object>() {
        public Object run() {
          Entity issue = InProgram.issue(1);
          ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addComment(text, issue);
          return null;
        }
      });
      // Returns the mail to root that holds the text; the callers check it is not null.
      return MailServer.await("root@localhost", text);
    } finally {
      NotificationJobProcessor.setTimeToWaitBeforeSend(wait);
      InProgram.inSession(new InProgram.Work<Object>() {
        public Object run() {
          // Takes Star off DEMO-1 again, so other tests start from an unstarred issue.
          return IssueTagImpl.removeTag(InProgram.issue(1), IssueTagImpl.getTag(InProgram.users().getRoot(), "Star", false));
        }
      });
    }
  }
}
