package jetbrains.youtrack.mailbox.ui;

import jetbrains.charisma.main.Pages;
import org.junit.Test;

/** Area 7: the integration settings pages. */
public class IntegrationPagesTest {
  @Test
  public void mailbox() throws Exception {
    Pages.assertPage("/MailBox", 200, "<title>Mailbox Integration Settings");
  }

  @Test
  public void processedMail() throws Exception {
    Pages.assertPage("/MailboxSeenMessages", 200, "<title>Mailbox Processed Messages");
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
