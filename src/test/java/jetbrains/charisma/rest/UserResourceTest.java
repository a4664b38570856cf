/*
 * Covers log-in and the user resource over HTTP, using IssueResourceTest's expect and root. It
 * checks a wrong password, the current user and their saved queries, and the full life of a saved
 * search. It also checks that logging in stores a UserAgent linked to root.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** Log-in and the user resource over HTTP. */
public class UserResourceTest {
  @Test
  public void wrongPasswordIsRefused() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client();
    // A wrong password is answered with 403, not with the 401 given to a request that has no
    // log-in.
    IssueResourceTest.expect(c, 403, c.request("POST", "/rest/user/login?login=root&password=wrong", null, null), "Incorrect login or password.");
  }

  @Test
  public void loggedInUserAndSavedQueries() throws Exception {
    RunningProgram.Client c = IssueResourceTest.root();
    IssueResourceTest.expect(c, 200, c.get("/rest/user/current"), "login=\"root\"");
    // The saved query comes from the prepared data for root.
    IssueResourceTest.expect(c, 200, c.get("/rest/user/root/filter"), "query=\"project: DEMO\"");
  }

  @Test
  public void savedSearchIsCreatedRenamedAndDeleted() throws Exception {
    RunningProgram.Client c = IssueResourceTest.root();
    // Creating the search answers 201. "%20" is the space in "priority: Critical".
    IssueResourceTest.expect(c, 201, c.request("PUT", "/rest/user/search/Mine?q=priority:%20Critical", null, null));
    // An empty query is refused with 400 and leaves the saved one unchanged, which the read after
    // the rename shows.
    IssueResourceTest.expect(c, 400, c.request("POST", "/rest/user/search/Mine?q=", null, null), "Search request is empty.");
    // Renaming uses newName and keeps the query, so Mine2 still holds "priority: Critical".
    IssueResourceTest.expect(c, 200, c.request("POST", "/rest/user/search/Mine?newName=Mine2", null, null));
    IssueResourceTest.expect(c, 200, c.get("/rest/user/search/Mine2"), "q=\"priority: Critical\"");
    IssueResourceTest.expect(c, 200, c.request("POST", "/rest/user/search/Mine2?q=State:%20Submitted", null, null));
    IssueResourceTest.expect(c, 200, c.get("/rest/user/search/Mine2"), "q=\"State: Submitted\"");
    IssueResourceTest.expect(c, 200, c.request("DELETE", "/rest/user/search/Mine2", null, null));
    // After deletion, the name is not found and appears in the 404 message.
    IssueResourceTest.expect(c, 404, c.get("/rest/user/search/Mine2"), "Search request [Mine2] not found.");
  }

  @Test
  public void logInKeepsTheUserAgent() throws Exception {
    RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // This counts UserAgent entities linked to root in a new session, and at least one must exist
    // after the log-in.
    Assert.assertTrue(InProgram.inSession(() -> QueryOperations.getSize(QueryOperations.query(null, "UserAgent", new LinkEqual("user", InProgram.users().getRoot()))) > 0));
  }
}
