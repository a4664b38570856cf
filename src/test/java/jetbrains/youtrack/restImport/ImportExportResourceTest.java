/*
 * Tests the export and import REST resources as root through a logged-in RunningProgram client.
 * Exporting the DEMO issues and the links must answer 200. Importing links of a type that does not
 * exist, or a user past the licence limit, must answer 400 with a message naming the problem. Each
 * test logs in anew, and the client's status field holds the code of its last request.
 */
package jetbrains.youtrack.restImport;

import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/** Export and import over HTTP, as root. */
public class ImportExportResourceTest {
  @Test
  public void exportsIssuesAndLinks() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // The prepared DEMO data holds the first issue and its comment, so both must appear in the
    // export.
    String issues = c.get("/rest/export/DEMO/issues");
    Assert.assertEquals(issues, 200, c.status);
    Assert.assertTrue(issues, issues.contains("The first issue") && issues.contains("A comment on the first issue."));
    String links = c.get("/rest/export/links");
    Assert.assertEquals(links, 200, c.status);
  }

  /** Two links of an unknown type between the same issues, either way round, are reported, not a server error. */
  @Test
  public void linksOfUnknownTypeAreReported() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // Both links join DEMO-1 and DEMO-2 with the type Nosuch, once in each direction; the answer
    // must name that type.
    String answer = c.request("PUT", "/rest/import/links?test=true", "application/xml", "<list><issueLink typeName=\"Nosuch\" source=\"DEMO-1\" target=\"DEMO-2\"/>"
        + "<issueLink typeName=\"Nosuch\" source=\"DEMO-2\" target=\"DEMO-1\"/></list>");
    Assert.assertEquals(answer, 400, c.status);
    Assert.assertTrue(answer, answer.contains("Nosuch"));
  }

  @Test
  public void importedUserStopsAtLicenceLimit() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // One new user already passes the licence's user limit in the prepared program, so the import
    // answers 400 with the licence message.
    String answer = c.request("PUT", "/rest/import/users", "application/xml", "<list><user login=\"imp\" fullName=\"Imp\" email=\"i@x.org\"/></list>");
    Assert.assertEquals(answer, 400, c.status);
    Assert.assertTrue(answer, answer.contains("Can't create user due to license restrictions: users limit exceeded."));
  }
}
