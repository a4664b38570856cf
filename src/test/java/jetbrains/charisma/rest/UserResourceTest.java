package jetbrains.charisma.rest;

import jetbrains.charisma.main.RunningProgram;
import org.junit.Test;

/** Log-in and the user resource over HTTP. */
public class UserResourceTest {
  @Test
  public void wrongPasswordIsRefused() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client();
    IssueResourceTest.expect(c, 403, c.request("POST", "/rest/user/login?login=root&password=wrong", null, null), "Incorrect login or password.");
  }

  @Test
  public void loggedInUserAndSavedQueries() throws Exception {
    RunningProgram.Client c = IssueResourceTest.root();
    IssueResourceTest.expect(c, 200, c.get("/rest/user/current"), "login=\"root\"");
    IssueResourceTest.expect(c, 200, c.get("/rest/user/root/filter"), "query=\"project: DEMO\"");
  }
}
