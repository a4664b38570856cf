/*
 * Calls the admin REST resources over HTTP and checks status codes, response text, redirect
 * locations and audit log lines. One static client c is shared by the helpers and the tests.
 * root() replaces it with a client logged in as root, and expect reads c.status, so each expect
 * must follow the request it checks on that client. Tests that swap c for an anonymous client
 * leave it there, which is why every test calls root() or assigns c before its first request.
 */
package jetbrains.charisma.smartadmin.rest;

import java.io.StringWriter;
import jetbrains.charisma.main.RunningProgram;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Assert;
import org.junit.Test;

/** The admin resources over HTTP, as root. */
public class AdminResourcesTest {
  /**
   * Replaced by root() or by a test; nothing resets it between tests.
   */
  private static RunningProgram.Client c;

  /**
   * Checks the status of c's last request, then that each part occurs in the answer, with the
   * answer as the failure message; with no parts only the status is checked. The answer is
   * returned for further checks.
   */
  private static String expect(int status, String answer, String... parts) {
    Assert.assertEquals(answer, status, c.status);
    for (String part : parts) {
      Assert.assertTrue(answer, answer.contains(part));
    }
    return answer;
  }

  private static void root() throws Exception {
    c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
  }

  @Test
  public void listsWhatTheDatabaseHolds() throws Exception {
    root();
    expect(200, c.get("/rest/admin/project"), "shortName=\"DEMO\"");
    expect(200, c.get("/rest/admin/project/DEMO"), "lead=\"root\"", "name=\"Demo project\"");
    expect(200, c.get("/rest/admin/project/DEMO/customfield"), "name=\"Priority\"");
    expect(200, c.get("/rest/admin/user"), "login=\"guest\"", "login=\"root\"");
    expect(200, c.get("/rest/admin/user/root/group"), "name=\"All Users\"");
    expect(200, c.get("/rest/admin/group"), "name=\"All Users\"");
    expect(200, c.get("/rest/admin/role"), "name=\"Administrator\"");
    expect(200, c.get("/rest/admin/permission"), "name=\"READ_ISSUE\"");
    expect(200, c.get("/rest/admin/customfield/bundle"), "name=\"Priorities\"");
    expect(200, c.get("/rest/admin/customfield/field"), "name=\"Priority\"");
    expect(200, c.get("/rest/admin/customfield/type"), "name=\"string\"");
    expect(200, c.get("/rest/admin/issueLinkType"), "name=\"Depend\"");
    // An unknown bundle name answers 404 with the name in brackets.
    expect(404, c.get("/rest/admin/customfield/bundle/Colours"), "Enum bundle [Colours] not found.");
  }

  @Test
  public void createsGroupRoleAndLinkType() throws Exception {
    root();
    // PUT with no content type and no body creates the named group and answers 201.
    expect(201, c.request("PUT", "/rest/admin/group/Devs", null, null));
    expect(200, c.get("/rest/admin/group"), "name=\"Devs\"");
    expect(201, c.request("PUT", "/rest/admin/role/Dev", null, null));
    expect(200, c.get("/rest/admin/role/Dev"), "name=\"Dev\"");
    // The link type's names and direction go in the query string; is%20blocked%20by decodes to "is
    // blocked by".
    expect(201, c.request("PUT", "/rest/admin/issueLinkType/Blocks?outwardName=blocks&inwardName=is%20blocked%20by&directed=true", null, null));
    expect(200, c.get("/rest/admin/issueLinkType/Blocks"), "outwardName=\"blocks\"");
  }

  @Test
  public void newProjectAndUserStopAtLicenceLimit() throws Exception {
    root();
    // Over REST the licence limits answer 400 with the reason in the body.
    expect(400, c.request("PUT", "/rest/admin/project/NEWP?projectName=New&startingNumber=1&projectLeadLogin=root", null, null),
      "Can't create project due to license restrictions: projects limit exceeded.");
    expect(400, c.request("PUT", "/rest/admin/user/newcomer?fullName=New&email=n@x.org&password=pw", null, null),
      "Can't create user due to license restrictions: users limit exceeded.");
  }

  @Test
  public void mailSettingsAreStoredAndNeedLogIn() throws Exception {
    root();
    // The settings are posted as XML and then read back.
    expect(200, c.request("POST", "/rest/admin/setup/email", "application/xml",
      "<email enabled=\"true\"><host>localhost</host><port>3025</port><secure>false</secure><from>tracker@localhost</from></email>"));
    expect(200, c.get("/rest/admin/setup/email"), "<host>localhost</host>", "<port>3025</port>");
    c = RunningProgram.get().client();
    c.get("/rest/admin/setup/email");
    // The anonymous client is refused; either 401 or 403 is accepted.
    Assert.assertTrue(String.valueOf(c.status), c.status == 401 || c.status == 403);
  }

  @Test
  public void permissionListNeedsLogIn() throws Exception {
    c = RunningProgram.get().client();
    c.get("/rest/admin/permission");
    Assert.assertTrue(String.valueOf(c.status), c.status == 401 || c.status == 403);
  }

  @Test
  public void projectSubsystemsVersionsAndBuilds() throws Exception {
    root();
    String p = "/rest/admin/project/DEMO/";
    expect(201, c.request("PUT", p + "subsystem/Core?isDefault=false", null, null));
    expect(200, c.request("POST", p + "subsystem/Core?newName=Kern", null, null));
    // After a rename, c.location ends with the subsystem's new path.
    Assert.assertTrue(c.location, c.location.endsWith(p + "subsystem/Kern"));
    expect(200, c.request("DELETE", p + "subsystem/Kern", null, null));
    expect(404, c.get(p + "subsystem/Kern"), "Subsystem [Kern] not found.");
    // isReleased=true makes 1.0 a released version, so only the listing with showReleased=true
    // shows it and the plain listing leaves it out.
    expect(201, c.request("PUT", p + "version/1.0?isReleased=true&releaseDate=1700000000000", null, null));
    expect(200, c.get(p + "version?showReleased=true"), "releaseDate=\"1700000000000\"", "name=\"1.0\"");
    // expect with no parts only checks 200 and hands back the body for the negative check.
    Assert.assertFalse(expect(200, c.get(p + "version")).contains("name=\"1.0\""));
    expect(200, c.request("DELETE", p + "version/1.0", null, null));
    expect(201, c.request("PUT", p + "build/100?assembleDate=1700000000000", null, null));
    expect(200, c.get(p + "build/100"), "assembleDate=\"1700000000000\"");
    expect(200, c.request("POST", p + "build/100?newName=101", null, null)); // a rename keeps the date
    expect(200, c.get(p + "build/101"), "assembleDate=\"1700000000000\"");
    expect(200, c.request("DELETE", p + "build/101", null, null));
    expect(200, c.get(p + "assignee"), "individualsUrl=");
  }

  @Test
  public void bundlesOfEachKind() throws Exception {
    root();
    // Each row holds the bundle kind's path segment, the XML that creates a bundle named Kit, the
    // query for adding value 2, and an attribute that value must then show; the version row's
    // element is versions.
    String[][] kinds = {{"buildBundle", "<buildBundle name=\"Kit\"/>", "?assembleDate=1700000000000", "assembleDate=\"1700000000000\""},
      {"ownedFieldBundle", "<ownedFieldBundle name=\"Kit\"/>", "?login=root", "owner=\"root\""},
      {"stateBundle", "<stateBundle name=\"Kit\"/>", "?isResolved=true", "isResolved=\"true\""},
      {"versionBundle", "<versions name=\"Kit\"/>", "?released=true", "released=\"true\""}};
    for (String[] k : kinds) {
      String b = "/rest/admin/customfield/" + k[0] + "/Kit";
      expect(201, c.request("PUT", "/rest/admin/customfield/" + k[0], "application/xml", k[1]));
      expect(201, c.request("PUT", b + "/2" + k[2], null, null));
      expect(200, c.get(b + "/2"), k[3]);
      // Deleting the bundle makes it answer 404, checked by the text that every kind shares.
      expect(200, c.request("DELETE", b, null, null));
      expect(404, c.get(b), "[Kit] not found.");
    }
  }

  @Test
  public void jabberSetupAndStatistics() throws Exception {
    root();
    // Jabber settings without a password are refused with 400.
    expect(400, c.request("POST", "/rest/admin/setup/jabber", "application/xml",
      "<jabber enabled=\"true\"><server>localhost</server><port>5222</port><login>bot</login></jabber>"), "Parameter [password] is required.");
    // base-url is set to the running program's own address.
    expect(200, c.request("POST", "/rest/admin/setup?base-url=" + RunningProgram.get().url(""), null, null));
    expect(200, c.get("/rest/admin/statistics/telemetry"), "totalTransactions=");
    expect(200, c.get("/rest/admin/statistics/browserUsage"), "<browserUsages");
  }

  /** The audit log names what a change changed: the listeners' old version and the rules' old values answer for it. */
  @Test
  public void auditLogNamesTheChange() throws Exception {
    root();
    StringWriter log = new StringWriter();
    // The security logger's lines are captured in memory as SimpleLayout text.
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    Logger.getLogger("security").addAppender(appender);
    try {
      expect(201, c.request("PUT", "/rest/admin/group/Auditors", null, null));
      expect(200, c.request("POST", "/rest/admin/user/guest/group/Auditors", null, null));
      Assert.assertTrue(log.toString(), log.toString().contains("groups Auditors added to user Guest (guest)"));
      // an after-flush rule reads the old name
      expect(201, c.request("PUT", "/rest/admin/role/Viewers", null, null));
      expect(200, c.request("POST", "/rest/admin/role/Viewers?newName=Readers", null, null));
      Assert.assertTrue(log.toString(), log.toString().contains("renamed role Viewers to Readers"));
    } finally {
      Logger.getLogger("security").removeAppender(appender);
    }
  }

  /** A refused delete leaves no trace: the bundle's values stay words of commands and searches. */
  @Test
  public void refusedBundleDeleteKeepsItsWords() throws Exception {
    root();
    // The delete is refused with 400 because the bundle is still referenced.
    expect(400, c.request("DELETE", "/rest/admin/customfield/bundle/Priorities", null, null), "because it is referenced");
    // The count query with callback f answers as a JSONP call; f("0") shows a filter on Priority:
    // Minor still parses and counts after the refused delete.
    expect(200, c.get("/rest/issue/count?filter=Priority:%20Minor&callback=f"), "f(\"0\")");
  }
}
