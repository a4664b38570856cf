/*
 * Drives the CI integration settings page and an issue page as root through the web UI's /_events
 * endpoint. window() reads the window id from a page's script. event() posts one UI event with its
 * form fields, fails on a non-200 status or an internal-error marker, and returns the answer text,
 * from which later ids are parsed. Both tests switch the integration on with a posted checkbox
 * value and switch it off in finally with a click that posts no value.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.buildServer.standin.CiServerStandIn;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** The CI server settings page: server and mapping made in its dialogs, sync, the issue's commits tab. */
public class TeamcityIntegrationSettingsTest {
  /**
   * Common name prefix for the controls of the mapping dialog.
   */
  private static final String D = "SmartAdmin.T.ml.EditBuildTypeMappingDialog.";

  @Test
  public void serverAndMappingFromThePageSyncTheCommitShownOnTheIssue() throws Exception {
    CiServerStandIn ci = new CiServerStandIn(0, "admin", "secret");
    ci.addProject("p2", "Page CI");
    ci.addBuildType("p2", "bt2", "Nightly");
    // Change 12 names DEMO-1 and belongs to build 2.1 of build type bt2 in CI project p2.
    ci.addChange("p2", 12, "def456", "dev", "20261202T100000+0000", "DEMO-1 done");
    ci.addBuild("bt2", 22, "2.1", "SUCCESS", "20261202T110000+0000", "20261202T111000+0000", 12);
    ci.start();
    // the mapping dialog offers the first server: earlier tests' servers are pointed at this stand-in
    InProgram.inSession(() -> {
      for (Entity server : QueryOperations.queryGetAll("TeamcityServer")) {
        PrimitiveAssociationSemantics.set(server, "url", ci.getUrl(), String.class);
      }
      return null;
    });
    RunningProgram.Client root = Pages.root();
    // Adds the "Fixed in build" custom field to DEMO, so that the mapping dialog's field list can
    // offer it later.
    root.request("PUT", "/rest/admin/project/DEMO/customfield/Fixed%20in%20build", null, null);
    String window = window("/TeamcityIntegrationSettings");
    try {
      // The click posts the checkbox value true.
      event(window, "SmartAdmin.T.enableTeamcityIntegration:click", "SmartAdmin.T.enableTeamcityIntegration=true");
      event(window, "SmartAdmin.T.ts.addServer:click", "");
      // Saves the server dialog with the CI server URL, its credentials and both timeouts.
      event(window, "SmartAdmin.T.ts.ets.save:click", "SmartAdmin.T.ts.ets.serverUrl=" + ci.getUrl() + "&SmartAdmin.T.ts.ets.login=admin&SmartAdmin.T.ts.ets.password=secret&SmartAdmin.T.ts.ets.readTimeOut=9000&SmartAdmin.T.ts.ets.socketTimeOut=9000");
      event(window, "SmartAdmin.T.ml.createNewMapping1:click", "");
      String projects = event(window, D + "SelectTeamcityProject.selectTeamcityProject:Load", "");
      // The project list is loaded from the CI server, so the entry "Page CI" with id p2 shows the
      // new server was reached.
      Assert.assertTrue(projects, projects.contains("{text: \"Page CI\", id: \"p2\""));
      event(window, D + "SelectTeamcityProject.selectTeamcityProject:change", D + "SelectTeamcityProject.selectTeamcityProject=p2");
      event(window, D + "SelectBuildType.selectBuildType:change", D + "SelectBuildType.selectBuildType=bt2");
      event(window, D + "selectProject:change", D + "selectProject=DEMO");
      String fields = event(window, D + "SelectProjectBuildField.selectProjectBuildField:Load", "");
      // Cuts out the id of the entry whose text is "Fixed in build". If there is no such entry,
      // replaceFirst returns the whole answer unchanged.
      String field = fields.replaceFirst("(?s).*text: \"Fixed in build\", id: \"([^\"]+)\".*", "$1");
      String saved = event(window, D + "saveMapping:click", D + "SelectProjectBuildField.selectProjectBuildField=" + field + "&" + D + "processResolvedIssues=true");
      // The saved mapping's id is read from the manualStart button in the escaped answer, where
      // attribute quotes are backslash-escaped. Its dashes become underscores in the component
      // name that is clicked next.
      String mapping = saved.replaceFirst("(?s).*manualStart\\\\\" p0=\\\\\"([^\\\\]+)\\\\\".*", "$1");
      event(window, "SmartAdmin.T.ml.m_" + mapping.replace('-', '_') + ".manualStart:click", "p0=" + mapping);
      // From here on, events go to the DEMO-1 issue page.
      window = window("/issue/DEMO-1");
      String tab = "";
      // Re-requests the fourth tab (index 3) up to 100 times, 100 ms apart, until it shows commit
      // def456 from change 12.
      for (int i = 0; i < 100 && !tab.contains("def456"); i++) {
        Thread.sleep(100);
        tab = event(window, "SmartUI.I.ic.it.issueTabs:tabactivate", "index=3");
      }
      Assert.assertTrue(tab, tab.contains("def456"));
    } finally {
      // Opens a fresh settings window, since the variable now holds the issue page's window. A
      // click with no posted value turns the integration off.
      event(window("/TeamcityIntegrationSettings"), "SmartAdmin.T.enableTeamcityIntegration:click", "");
      ci.stop();
    }
  }

  /** With no period stored, the Settings dialog offers the hourly sync that the page names as its default. */
  @Test
  public void settingsDialogOffersThePagesDefaultPeriod() throws Exception {
    InProgram.inSession(() -> {
      // With the stored period cleared, the page and the dialog must fall back to their default.
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("teamcityServerSettings"), "cronExpression", null, String.class);
      return null;
    });
    String window = window("/TeamcityIntegrationSettings");
    try {
      event(window, "SmartAdmin.T.enableTeamcityIntegration:click", "SmartAdmin.T.enableTeamcityIntegration=true");
      Pages.assertPage("/TeamcityIntegrationSettings", 200, "(every hour by default)");
      String dialog = event(window, "SmartAdmin.T.s.settings:click", "");
      // The dialog's answer escapes its quotes. "0 0 * * * ?" is the hourly Quartz expression that
      // the page names as its default.
      Assert.assertTrue(dialog, dialog.contains("value=\\\"0 0 * * * ?\\\""));
    } finally {
      // A click with no posted value switches the integration off again.
      event(window, "SmartAdmin.T.enableTeamcityIntegration:click", "");
    }
  }

  private static String window(String path) throws Exception {
    // If the page holds no window id, replaceFirst returns the whole page unchanged.
    return Pages.root().get(path).replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
  }

  private static String event(String window, String event, String fields) throws Exception {
    RunningProgram.Client c = Pages.root();
    // Each event is posted with root's client; the window id binds it to the page state opened by
    // window().
    String answer = c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=" + event + "&window_id=" + window + "&" + fields);
    Assert.assertEquals(answer, 200, c.status);
    Assert.assertFalse(answer, answer.contains("_InternalErrorThrow"));
    return answer;
  }
}
