/*
 * Starts a TrackerSoapStandIn on a free port, with one account and one project. It points the
 * import page at that server through page events, checks that the project is offered, and checks
 * that importing it is refused by the licence. S and P prefix the event and field names of the
 * server-settings and import-project panels.
 */
package jetbrains.charisma.maintenance;

import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.standin.TrackerSoapStandIn;
import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** The other tracker's import page: the saved server's projects are offered; a new one stops at the licence limit. */
public class JiraIntegrationTest {
  private static final String S = "SmartAdmin.J.JiraIntegrationContent.JiraServerSettings.";
  private static final String P = "SmartAdmin.J.JiraIntegrationContent.JiraImportProject.";

  @Test
  public void importOfANewProjectStopsAtTheLicenceLimit() throws Exception {
    // Port 0 asks for any free port; getUrl then gives the address put into the settings.
    TrackerSoapStandIn other = new TrackerSoapStandIn(0);
    other.addAccount("importer", "pw");
    RemoteProject project = new RemoteProject();
    project.setId("10000");
    project.setKey("OTH");
    project.setName("Other project");
    other.projects.add(project);
    other.start();
    try {
      Pages.postEvent("/JiraIntegration", S + "enableJiraIntegration:click", S + "enableJiraIntegration=true");
      Pages.postEvent("/JiraIntegration", S + "saveJiraSettings:click", S + "jiraUrl=" + other.getUrl() + "&" + S + "jiraLogin=importer&" + S + "jiraPassword=pw&" + S + "enableJiraIntegration=true");
      Pages.assertPage("/JiraIntegration", 200, "<option value=\"Other project (OTH)\"");
      // The option value is the project name followed by its key in parentheses, form-encoded with
      // + for spaces.
      String answer = Pages.postEvent("/JiraIntegration", P + "importProject:click", P + "selectJiraProject=Other+project+(OTH)");
      // The script answer escapes the quote with a backslash, so the expected text carries it too.
      Assert.assertTrue(answer, answer.contains("Can\\'t create project due to license restrictions"));
    } finally {
      // Clicking enable with no field value leaves the checkbox unset, so integration ends
      // disabled for later tests. The server is stopped even when an assertion failed.
      Pages.postEvent("/JiraIntegration", S + "enableJiraIntegration:click", "");
      other.stop();
    }
  }
}
