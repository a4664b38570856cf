package jetbrains.charisma.maintenance;

import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** Area 8: maintenance and diagnostics. */
public class MaintenancePagesTest {
  @Test
  public void backupSettings() throws Exception {
    Pages.assertPage("/DatabaseBackup", 200, "<title>Database Backup");
  }

  @Test
  public void textIndex() throws Exception {
    Pages.assertPage("/TextIndex", 200, "<title>Text Index Settings");
    String answer = Pages.postEvent("/TextIndex", "SmartAdmin.T.TextIndexRefreshable.suspend:click", "");
    Assert.assertTrue(answer, answer.contains("Text indexing is suspended."));
    answer = Pages.postEvent("/TextIndex", "SmartAdmin.T.TextIndexRefreshable.resume:click", "");
    Assert.assertFalse(answer, answer.contains("Text indexing is suspended."));
  }

  @Test
  public void statistics() throws Exception {
    Pages.assertPage("/Statistics", 200, "<title>Statistics");
  }

  @Test
  public void telemetry() throws Exception {
    Pages.assertPage("/Telemetry", 200, "<title>Telemetry</title>");
  }

  @Test
  public void prefixTreeCsv() throws Exception {
    Pages.assertPage("/prefixtreestatistics/export", 200, "PROJECT,\"demo\"");
  }

  @Test
  public void entityBrowser() throws Exception {
    Pages.assertPage("/EntityBrowser", 200, "<title>Entity Browser");
  }

  @Test
  public void searchDebug() throws Exception {
    Pages.assertPage("/SearchDebug", 200, "Administration");
  }

  @Test
  public void notificationResender() throws Exception {
    Pages.assertPage("/SecretNotificationSender", 200, "<title>SecretNotificationSender</title>");
  }
}
