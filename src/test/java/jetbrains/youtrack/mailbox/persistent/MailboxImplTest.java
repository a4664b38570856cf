package jetbrains.youtrack.mailbox.persistent;

import com.icegreen.greenmail.util.GreenMail;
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
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.user.password.MailServer;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

/** "Fetch now" on a mailbox held by GreenMail's POP3 server. */
public class MailboxImplTest {
  private static Entity mailbox(final String login, final String password) throws Exception {
    final GreenMail mail = MailServer.get();
    return InProgram.inSession(new InProgram.Work<Entity>() {
      public Entity run() {
        PrimitiveAssociationSemantics.set(InProgram.users().getRoot(), "email", "root@localhost", String.class);
        Entity mailbox = MailboxImpl.constructor();
        PrimitiveAssociationSemantics.set(mailbox, "host", "localhost", String.class);
        PrimitiveAssociationSemantics.set(mailbox, "port", mail.getPop3().getPort(), Integer.class);
        PrimitiveAssociationSemantics.set(mailbox, "socketTimeout", 30, Integer.class);
        PrimitiveAssociationSemantics.set(mailbox, "login", login, String.class);
        PrimitiveAssociationSemantics.set(mailbox, "password", password, String.class);
        Entity rule = MailRuleImpl.constructor();
        PrimitiveAssociationSemantics.set(rule, "folder", "INBOX", String.class);
        DirectedAssociationSemantics.setToOne(rule, "project", ProjectImpl.findProject(PreparedDatabase.PROJECT));
        AggregationAssociationSemantics.setManyToOne(mailbox, "rules", "mailbox", rule);
        return mailbox;
      }
    });
  }

  private static void fetchNow(final Entity mailbox) throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).process(mailbox);
        return null;
      }
    });
  }

  @Test
  public void mailNamingAnIssueBecomesItsComment() throws Exception {
    GreenMail mail = MailServer.get();
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setFrom(new InternetAddress("root@localhost"));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress("inbox@localhost"));
    message.setSubject("Re: DEMO-1 The first issue");
    message.setText("Answered by mail.");
    mail.setUser("inbox@localhost", "inbox", "pw").deliver(message);
    final Entity mailbox = mailbox("inbox", "pw");
    fetchNow(mailbox);
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        String texts = "";
        for (Entity comment : AssociationSemantics.getToMany(InProgram.issue(1), "comments")) {
          texts += PrimitiveAssociationSemantics.getBlobAsString(comment, "text") + "|";
        }
        Assert.assertTrue(texts, texts.contains("Answered by mail."));
        Entity seen = AssociationSemantics.getToMany(mailbox, "seenMessages").iterator().next();
        Assert.assertFalse(EntityOperations.equals(AssociationSemantics.getToOne(seen, "issue"), null));
        Assert.assertEquals("Finished mail fetching", PrimitiveAssociationSemantics.get(mailbox, "status", String.class, null));
        return null;
      }
    });
  }

  @Test
  public void wrongPasswordIsKeptAsStatus() throws Exception {
    MailServer.get().setUser("other@localhost", "other", "right");
    final Entity mailbox = mailbox("other", "wrong");
    fetchNow(mailbox);
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        String status = PrimitiveAssociationSemantics.get(mailbox, "status", String.class, null);
        Assert.assertTrue(status, status.startsWith("Authentication failed"));
        Assert.assertNotNull(PrimitiveAssociationSemantics.get(mailbox, "lastFetch", Long.class, null));
        return null;
      }
    });
  }
}
