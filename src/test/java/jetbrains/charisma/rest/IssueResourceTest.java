package jetbrains.charisma.rest;

import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/** The issue resource over HTTP on the running program. */
public class IssueResourceTest {
  static String expect(RunningProgram.Client c, int status, String answer, String... parts) {
    Assert.assertEquals(answer, status, c.status);
    for (String part : parts) {
      Assert.assertTrue(answer, answer.contains(part));
    }
    return answer;
  }

  static RunningProgram.Client root() throws Exception {
    return RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
  }

  @Test
  public void withoutLoginIsUnauthorized() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client();
    expect(c, 401, c.get("/rest/issue/DEMO-1"), "You are not logged in.");
  }

  @Test
  public void readsIssuesAndTheirParts() throws Exception {
    RunningProgram.Client c = root();
    expect(c, 200, c.get("/rest/issue/DEMO-1"), "<issue id=\"DEMO-1\"", "A comment on the first issue.");
    expect(c, 404, c.get("/rest/issue/DEMO-99"), "Issue not found.");
    expect(c, 200, c.get("/rest/issue/has/DEMO-1"), "issue exists");
    expect(c, 200, c.get("/rest/issue/count?filter=project:DEMO&callback=f"), "f(\"2\")");
    expect(c, 200, c.get("/rest/issue/byproject/DEMO"), "DEMO-1", "DEMO-2");
    expect(c, 200, c.get("/rest/issue/DEMO-1/comment"), "<comments>", "author=\"root\"");
    expect(c, 200, c.get("/rest/issue/DEMO-1/attachment"), "<fileUrls/>");
    expect(c, 200, c.get("/rest/issue/DEMO-1/link"), "<issueLinks>");
    expect(c, 200, c.get("/rest/issue/DEMO-1/history"), "<issues>");
    expect(c, 200, c.get("/rest/issue/DEMO-1/changes"), "<changes>", "DEMO-1");
    expect(c, 200, c.get("/rest/issue/intellisense?filter=pri"), "<option>Priority</option>");
  }

  @Test
  public void appliesCommandAndRefusesUnknownOne() throws Exception {
    RunningProgram.Client c = root();
    expect(c, 200, c.request("POST", "/rest/issue/DEMO-1/execute?command=Priority%20Critical", null, null), "Command applied");
    expect(c, 200, c.get("/rest/issue/DEMO-1"), "Critical");
    expect(c, 400, c.request("POST", "/rest/issue/DEMO-1/execute?command=nonsense%20words", null, null), "Unknown command");
  }

  @Test
  public void createStopsAtLicenceLimit() throws Exception {
    RunningProgram.Client c = root();
    expect(c, 400, c.request("PUT", "/rest/issue?project=DEMO&summary=New", null, null),
      "Can't create issue due to license restrictions: issues limit exceeded.");
  }
}
