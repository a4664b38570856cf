/*
 * Starts a local SOAP server that holds one login account and one project, connects a
 * JiraSoapClient to it, and asks JiraImportUtil.findOrCreateProject to bring that project in
 * inside a database session. The test passes only when creation fails with a
 * ConstraintsValidationException whose message names the exceeded projects limit. The server is
 * stopped in the finally block, whether the call succeeds, fails or throws something else.
 */
package jetbrains.charisma.admin;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.standin.TrackerSoapStandIn;
import jetbrains.charisma.main.InProgram;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import org.junit.Assert;
import org.junit.Test;

/** Import from the other tracker's SOAP stand-in: a new project stops at the licence limit. */
public class JiraImportUtilTest {
  @Test
  public void newProjectStopsAtLicenceLimit() throws Exception {
    TrackerSoapStandIn other = new TrackerSoapStandIn(0);
    other.addAccount("importer", "pw");
    final RemoteProject project = new RemoteProject();
    project.setId("10000");
    project.setKey("OTH");
    project.setName("Other project");
    // a lead the other tracker does not know: the project falls to the guest
    project.setLead("nobody");
    other.projects.add(project);
    other.start();
    try {
      final JiraSoapClient client = new JiraSoapClient(other.getUrl(), "importer", "pw");
      InProgram.inSession(new InProgram.Work<Object>() {
        public Object run() throws Exception {
          // The progress callback drops every message it gets, and default JiraImportSettings are
          // used.
          return JiraImportUtil.findOrCreateProject(project, new _FunctionTypes._void_P1_E0<String>() {
            public void invoke(String progress) {
            }
          }, new JiraImportSettings(), client);
        }
      });
      // Reached only when the session returned normally, which means the project was created.
      Assert.fail("project created beyond the licence");
    } catch (ConstraintsValidationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("Can't create project due to license restrictions: projects limit exceeded."));
    } finally {
      // Runs after the assertions too, so a failing check does not leave the server running.
      other.stop();
    }
  }
}
