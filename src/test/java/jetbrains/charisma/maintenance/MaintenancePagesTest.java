/*
 * Opens administration pages as root through Pages.assertPage, checking status and a marker text,
 * and posts events to some of them. The events suspend and resume text indexing, run a backup and
 * download it, run a search query, find changed issues for notification resending, and delete an
 * entity in the entity browser. Several checks count on the data PreparedDatabase writes, such as
 * the DEMO project and its two issues.
 */
package jetbrains.charisma.maintenance;

import java.io.File;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.smartadmin.AdminPagesTest;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** Maintenance and diagnostics. */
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
    // After resume, the suspended notice must be gone from the answer.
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
    // The CSV lists the project's key in lower case.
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

  @Test
  public void backupNowAndDownload() throws Exception {
    String answer = Pages.postEvent("/DatabaseBackup", "SmartAdmin.D.enableDatabaseBackup:click", "SmartAdmin.D.enableDatabaseBackup=on");
    // In the Java literal, four backslashes make a regex for one backslash. The pattern therefore
    // matches the escaped closing bold tag in the script and captures the folder path up to the
    // next backslash.
    String location = answer.replaceFirst("(?s).*Backup location: \\\\u003C/b\\\\u003E([^\\\\]+).*", "$1");
    AdminPagesTest.assertDivsClosed(Pages.postEvent("/DatabaseBackup", "SmartAdmin.D.BackupSettings.changeBackupSettings:click", ""));
    Pages.postEvent("/DatabaseBackup", "SmartAdmin.D.BackupSettings.backupNow:click", "");
    String[] backups = null;
    // Polls the backup folder up to 100 times, 100 ms apart, so about 10 seconds, until a file
    // appears. If none appears, backups[0] below fails.
    for (int i = 0; i < 100 && (backups == null || backups.length == 0); i++) {
      Thread.sleep(100);
      backups = new File(location).list();
    }
    Pages.assertPage("/BackupFile/" + backups[0], 200, "entities");
    // A file name with no backup behind it is answered 404.
    Pages.assertPage("/BackupFile/none.zip", 404, "This page was not found!");
  }

  @Test
  public void databaseExportIsForTheHostedServiceOnly() throws Exception {
    // Root gets 403 here.
    Pages.assertPage("/DatabaseExport", 403, "You have no access rights to view this page!");
  }

  @Test
  public void searchDebugKeepsAFlagGivenInTheAddress() throws Exception {
    String page = Pages.assertPage("/SearchDebug?clearCaches=false", 200, "Administration");
    // The address sets clearCaches to false, so its input must not be rendered checked, while
    // secured stays checked.
    Assert.assertFalse(page, page.matches("(?s).*cn=\"[^\"]*clearCaches\"[^>]*checked.*"));
    Assert.assertTrue(page, page.matches("(?s).*cn=\"[^\"]*secured\"[^>]*checked.*"));
  }

  @Test
  public void searchDebugRunsQuery() throws Exception {
    // The query field is form-encoded project: DEMO.
    String answer = Pages.postEvent("/SearchDebug", "SmartAdmin.S.go:click", "SmartAdmin.S.query=project%3A+DEMO&SmartAdmin.S.pageSize=10");
    // The two prepared issues give the count of at least 2.
    Assert.assertTrue(answer, answer.contains("Count at least: 2"));
  }

  @Test
  public void notificationResenderFindsChanges() throws Exception {
    // The period is wide enough to cover the current-time stamps that PreparedDatabase writes, so
    // DEMO-1 is listed with a Send action.
    String answer = Pages.postEvent("/SecretNotificationSender", "SmartAdmin.S.findIssues:click", "SmartAdmin.S.after=2000-01-01+00:00:00&SmartAdmin.S.before=2100-01-01+00:00:00");
    Assert.assertTrue(answer, answer.contains("DEMO-1") && answer.contains("Send "));
  }

  @Test
  public void notificationResenderListsNoChangeOutsideThePeriod() throws Exception {
    // no issue was changed during 2000, so none may be listed as changed
    String answer = Pages.postEvent("/SecretNotificationSender", "SmartAdmin.S.findIssues:click", "SmartAdmin.S.after=2000-01-01+00:00:00&SmartAdmin.S.before=2001-01-01+00:00:00");
    // The header for the project still shows, but the list of changed issues must not.
    Assert.assertTrue(answer, answer.contains("Issue changes for project") && !answer.contains("Changed issues:"));
  }

  @Test
  public void entityBrowserLoadsTypeAndDeletes() throws Exception {
    String answer = AdminPagesTest.events("/EntityBrowser", "SmartAdmin.E.EntityTypes.c_IssueLinkType.load:click", "");
    // Loading the IssueLinkType type lists the link types, among them relates to.
    Assert.assertTrue(answer, answer.contains("[relates to]"));
    // Creates a link type named Obsolete through the REST API, so this deletion works on one made
    // only for the test.
    Pages.root().request("PUT", "/rest/admin/issueLinkType/Obsolete?outwardName=was&inwardName=was", null, null);
    // The entity's local id is what the delete call takes as __param__localId.
    long id = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkType", new PropertyEqual("name", "Obsolete"))).getId().getLocalId());
    answer = AdminPagesTest.events("/EntityBrowser", "SmartAdmin.E.EntityTypes.c_IssueLinkType.load:click", "", "SmartAdmin.E.EntityTypes.e_IssueLinkType:methodCall_delete", "__param__localId=" + id);
    Assert.assertTrue(answer, answer.contains("Entity removed"));
    // After the delete, the REST resource for that name answers 404. The empty text always
    // matches.
    Pages.assertPage("/rest/admin/issueLinkType/Obsolete", 404, "");
  }
}
