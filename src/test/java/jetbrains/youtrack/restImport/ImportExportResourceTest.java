package jetbrains.youtrack.restImport;

import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/** Export and import over HTTP, as root. */
public class ImportExportResourceTest {
  @Test
  public void exportsIssuesAndLinks() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    String issues = c.get("/rest/export/DEMO/issues");
    Assert.assertEquals(issues, 200, c.status);
    Assert.assertTrue(issues, issues.contains("The first issue") && issues.contains("A comment on the first issue."));
    String links = c.get("/rest/export/links");
    Assert.assertEquals(links, 200, c.status);
  }

  @Test
  public void importedUserStopsAtLicenceLimit() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    String answer = c.request("PUT", "/rest/import/users", "application/xml", "<list><user login=\"imp\" fullName=\"Imp\" email=\"i@x.org\"/></list>");
    Assert.assertEquals(answer, 400, c.status);
    Assert.assertTrue(answer, answer.contains("Can't create user due to license restrictions: users limit exceeded."));
  }
}
