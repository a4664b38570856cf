/*
 * Checks that each integration settings page renders with its title, and that a processed message
 * can be deleted from its list. The deletion test creates its own seen message in a session,
 * scrapes the event name and parameter from that row's "Delete" link in the rendered page, and
 * posts them back as an event.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import org.junit.Assert;
import org.junit.Test;

/** The integration settings pages. */
public class IntegrationPagesTest {
  @Test
  public void mailbox() throws Exception {
    Pages.assertPage("/MailBox", 200, "<title>Mailbox Integration Settings");
  }

  /** A processed message's "Delete" removes it for good. */
  @Test
  public void processedMail() throws Exception {
    // A SeenMessage attached to a new mailbox gives the page a row whose sender is
    // sender@localhost.
    InProgram.inSession(() -> {
      Entity seen = DnqUtils.getCurrentTransientSession().newEntity("SeenMessage");
      PrimitiveAssociationSemantics.set(seen, "id", "<seen@localhost>", String.class);
      PrimitiveAssociationSemantics.set(seen, "recieveDate", System.currentTimeMillis(), Long.class);
      PrimitiveAssociationSemantics.set(seen, "fromEmail", "sender@localhost", String.class);
      DirectedAssociationSemantics.createToMany(MailboxImpl.constructor(), "seenMessages", seen);
      return null;
    });
    String page = Pages.assertPage("/MailboxSeenMessages", 200, "sender@localhost");
    // Captures the cn ending in ".delete" and its p0 attribute from the first link after the
    // sender and rewrites them, so cn="X.delete" p0="7" becomes "X.delete:click&p0=7". That string
    // is then split on '&' into the event and its parameters.
    String delete = page.replaceFirst("(?s).*sender@localhost.*?cn=\"([^\"]*\\.delete)\" p0=\"([^\"]+)\".*", "$1:click&p0=$2");
    Pages.postEvent("/MailboxSeenMessages", delete.split("&")[0], delete.split("&")[1]);
    // The page is requested afresh, and it must no longer list the sender.
    Assert.assertFalse(Pages.root().get("/MailboxSeenMessages").contains("sender@localhost"));
  }

  @Test
  public void ciServer() throws Exception {
    Pages.assertPage("/TeamcityIntegrationSettings", 200, "<title>TeamCity Integration Settings");
  }

  @Test
  public void openId() throws Exception {
    Pages.assertPage("/OpenIdIntegrationSettings", 200, "<title>OpenID Integration Settings");
  }

  @Test
  public void externalTrackerImport() throws Exception {
    Pages.assertPage("/JiraIntegration", 200, "<title>JIRA Integration Settings");
  }
}
