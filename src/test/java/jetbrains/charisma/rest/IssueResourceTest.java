/*
 * Drives the issue REST resource over HTTP on the running program. expect checks a client's status
 * and that the body contains each given part, then returns the body. root gives a client logged in
 * as root. UserResourceTest uses both. Tests that change the prepared issues DEMO-1 and DEMO-2 put
 * them back in finally, because the other tests rely on their values. One test builds DEMO-3
 * directly in the store, then deletes it over REST.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

/** The issue resource over HTTP on the running program. */
public class IssueResourceTest {
  /**
   * The answer argument is the request itself, so by the time this runs, c.status belongs to that
   * request. The body serves as the failure message. With no parts given, only the status is
   * checked.
   */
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
    // The callback parameter wraps the answer as f("..."), and "2" is the number of issues in the
    // DEMO project.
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
    // The command goes in the query string, with spaces written as %20.
    expect(c, 200, c.request("POST", "/rest/issue/DEMO-1/execute?command=Priority%20Critical", null, null), "Command applied");
    expect(c, 200, c.get("/rest/issue/DEMO-1"), "Critical");
    expect(c, 400, c.request("POST", "/rest/issue/DEMO-1/execute?command=nonsense%20words", null, null), "Unknown command");
  }

  /** A change stamps the issue as updated; a resolved state sets the resolved date (the issue's workflow steps). */
  @Test
  public void changedIssueIsUpdatedAndResolved() throws Exception {
    RunningProgram.Client c = root();
    // One millisecond is taken off, so an update in the same millisecond still counts as after the
    // cutoff.
    long before = System.currentTimeMillis() - 1;
    expect(c, 200, c.request("POST", "/rest/issue/DEMO-2/execute?command=State%20Fixed", null, null), "Command applied");
    try {
      expect(c, 200, c.get("/rest/issue/byproject/DEMO?updatedAfter=" + before), "<issue id=\"DEMO-2\"");
      expect(c, 200, c.get("/rest/issue/DEMO-2"), "<field name=\"resolved\">");
      // "%23" is "#", so the filter is "#Resolved", and only DEMO-2 is expected to match.
      expect(c, 200, c.get("/rest/issue/count?filter=%23Resolved&callback=f"), "f(\"1\")");
    } finally {
      // The state is set back to Submitted, so the count of resolved issues is as before for the
      // other tests.
      c.request("POST", "/rest/issue/DEMO-2/execute?command=State%20Submitted", null, null);
    }
  }

  /** The issue's changes come from its history, newest first. */
  @Test
  public void changesHoldTheChange() throws Exception {
    RunningProgram.Client c = root();
    // changes within this wait are merged into the issue as it is now
    long wait = NotificationJobProcessor.getTimeToWaitBeforeSend();
    // The old wait is saved and restored in finally. A wait of 0 keeps the two commands as two
    // separate changes.
    NotificationJobProcessor.setTimeToWaitBeforeSend(0);
    expect(c, 200, c.request("POST", "/rest/issue/DEMO-2/execute?command=Type%20Feature", null, null), "Command applied");
    expect(c, 200, c.request("POST", "/rest/issue/DEMO-2/execute?command=Priority%20Major", null, null), "Command applied");
    try {
      // The newest change comes first, so the Type change must come before the Priority change,
      // each with its new and old value.
      expect(c, 200, c.get("/rest/issue/DEMO-2/changes"), "<change><field name=\"Type\"><newValue>Feature</newValue><oldValue>Bug</oldValue></field><field name=\"updated\">",
        "<change><field name=\"Priority\"><newValue>Major</newValue><oldValue>Normal</oldValue></field><field name=\"updated\">");
    } finally {
      NotificationJobProcessor.setTimeToWaitBeforeSend(wait);
      // One command puts both fields back to their prepared values.
      c.request("POST", "/rest/issue/DEMO-2/execute?command=Type%20Bug%20Priority%20Normal", null, null);
    }
  }

  @Test
  public void deletesIssueWithItsLinksAfterReadingTheirHistory() throws Exception {
    // DEMO-3, made in the store as the prepared folder makes issues (a new one over REST stops at the licence limit)
    InProgram.inSession(() -> {
      // Setting numberInProject to 3 is what makes this issue DEMO-3 once it is attached to the
      // DEMO project below.
      Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
      PrimitiveAssociationSemantics.set(issue, "numberInProject", 3L, Long.class);
      PrimitiveAssociationSemantics.set(issue, "summary", "To be deleted", String.class);
      // All four time properties are given the current time.
      for (String p : new String[]{"created", "updated", "historyUpdated", "duplicateCluster"}) {
        PrimitiveAssociationSemantics.set(issue, p, System.currentTimeMillis(), Long.class);
      }
      PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
      // the field values a new issue gets, as the flush requires them
      for (String field : InProgram.issue(1).getLinkNames()) {
        if (field.startsWith("__CUSTOM_FIELD__")) {
          // Each custom field link is copied from issue 1, so the new issue has the same values.
          issue.setLink(field, InProgram.issue(1).getLink(field));
        }
      }
      AggregationAssociationSemantics.setManyToOne(ProjectImpl.findProject("DEMO"), "issues", "project", issue);
      return null;
    });
    RunningProgram.Client c = root();
    // The import links DEMO-3 to DEMO-1 with the "Relates" type.
    expect(c, 200, c.request("PUT", "/rest/import/links", "application/xml", "<list><link typeName=\"Relates\" source=\"DEMO-3\" target=\"DEMO-1\"/></list>"), "imported=\"true\"");
    // The command creates a new version of the issue, so the history below holds the earlier
    // version with the link.
    expect(c, 200, c.request("POST", "/rest/issue/DEMO-3/execute?command=Priority%20Critical", null, null), "Command applied");
    // the version before the command has the link, read from that version's side
    expect(c, 200, c.get("/rest/issue/DEMO-3/history"), "<value role=\"relates to\" type=\"Relates\">DEMO-1</value>");
    // A link type that is still in use cannot be deleted, and the request answers 400.
    expect(c, 400, c.request("DELETE", "/rest/admin/issueLinkType/Relates", null, null), "Could not delete", "because it is referenced");
    // Deleting the issue also removes its links, so DEMO-1 ends up with an empty link list.
    expect(c, 200, c.request("DELETE", "/rest/issue/DEMO-3", null, null));
    expect(c, 404, c.get("/rest/issue/DEMO-3"), "Issue not found.");
    expect(c, 200, c.get("/rest/issue/DEMO-1/link"), "<issueLinks></issueLinks>");
  }

  @Test
  public void createStopsAtLicenceLimit() throws Exception {
    RunningProgram.Client c = root();
    // The prepared data is already at the licence's issue limit, so creating an issue is refused
    // with 400.
    expect(c, 400, c.request("PUT", "/rest/issue?project=DEMO&summary=New", null, null),
      "Can't create issue due to license restrictions: issues limit exceeded.");
    // the script form answers the refusal, with nothing half-built left to save
    expect(c, 200, c.get("/rest/issue/create?project=DEMO&summary=x&callback=cb"), "cb(", "issues limit exceeded");
  }
}
