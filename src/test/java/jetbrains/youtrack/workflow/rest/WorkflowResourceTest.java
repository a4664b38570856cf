/*
 * Builds a workflow package in memory and uploads it once for the class through the REST API,
 * attached to DEMO on upload. The tests then check its three parts: a rule fired by a summary
 * change, a scheduled rule whose Quartz jobs are triggered by hand, and a state machine that makes
 * Priority refuse plain value commands. upload logs in the static root client that the tests and
 * restore use. restore runs after all tests: it puts back both issues' texts and DEMO-1's
 * priority, then deletes the workflow it finds first in the list.
 */
package jetbrains.youtrack.workflow.rest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
import org.apache.commons.codec.binary.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;

/**
 * A workflow package made here, uploaded through the REST API and attached to DEMO: a rule that
 * raises the priority of issues whose summary gets "[wf]", a scheduled rule and a state machine on
 * Priority.
 */
public class WorkflowResourceTest {
  /**
   * Logged-in root client, set at the end of upload and shared by every test and by restore.
   */
  private static RunningProgram.Client root;

  @BeforeClass
  public static void upload() throws Exception {
    RunningProgram p = RunningProgram.get();
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(zip);
    entry(out, "h8.mps", "<model/>");
    // Sets Priority to Critical when the summary has just changed and now contains "[wf]".
    entry(out, "raise.js", "rule('raise', function(issue) { return issue.isChanged('summary') && String(issue.get('summary')).indexOf('[wf]') >= 0; }, function(issue) { issue.set('Priority', ref('Critical')); })");
    // State machine on Priority starting at Normal: raise leads to Critical, lower leads back to
    // Normal, and Minor has no events.
    entry(out, "priorities.js", "stateMachine('priorities', 'Priority', { initial: 'Normal', states: { 'Normal': { on: { 'raise': 'Critical' } }, 'Critical': { on: { 'lower': 'Normal' } }, 'Minor': {} } })");
    // Its cron expression names a single far-off moment, so the rule runs here only when the test
    // triggers its job by hand.
    entry(out, "stamp.js", "scheduledRule('stamp', '0 0 0 1 1 ? 2099', function(issue) { return String(issue.get('summary')).indexOf('[sched]') >= 0; }, function(issue) { issue.set('description', 'Stamped on schedule'); })");
    // Closing the ZipOutputStream writes the archive's central directory; only after this do the
    // byte array's contents form a complete zip.
    out.close();
    // The multipart body is written by hand, so the upload uses HttpURLConnection directly, with a
    // Basic header holding "root:" plus the password in base64.
    HttpURLConnection c = (HttpURLConnection) new URL(p.url("/rest/workflow?autoAttachNewRulesToProjectId=DEMO")).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(("root:" + RunningProgram.PASSWORD).getBytes("UTF-8")).trim());
    // The boundary B0UND frames the body: an opening delimiter with the part headers, the zip
    // bytes, and then a closing delimiter ending in "--". The zip bytes must not contain the
    // boundary.
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0UND");
    OutputStream body = c.getOutputStream();
    body.write("--B0UND\r\nContent-Disposition: form-data; name=\"file\"; filename=\"h8.zip\"\r\nContent-Type: application/zip\r\n\r\n".getBytes("UTF-8"));
    body.write(zip.toByteArray());
    body.write("\r\n--B0UND--\r\n".getBytes("UTF-8"));
    body.close();
    // getResponseCode sends the written request and waits for its status.
    Assert.assertEquals(200, c.getResponseCode());
    root = p.client().login("root", RunningProgram.PASSWORD);
    // The workflow list must now name the uploaded rule raise.
    Assert.assertTrue(root.get("/rest/workflow"), root.get("/rest/workflow").contains("raise"));
  }

  @AfterClass
  public static void restore() throws Exception {
    // Puts back the summaries and descriptions the prepared data gives both issues, removing the
    // markers the tests added.
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity first = InProgram.issue(1);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(first, "Issue")).setSummaryAndDescription("The first issue", "Seen on the start page.", first);
        Entity second = InProgram.issue(2);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(second, "Issue")).setSummaryAndDescription("The second issue", "Seen in the issue list.", second);
        return null;
      }
    });
    // Issues a command to set DEMO-1's priority back to Normal; its answer is not checked.
    command("DEMO-1", "priority Normal");
    // Takes the name attribute of the first workflow element in the list and deletes that
    // workflow, which must answer 200.
    Matcher name = Pattern.compile("<workflow[^>]* name=\"([^\"]+)\"").matcher(root.get("/rest/workflow"));
    Assert.assertTrue(name.find());
    root.request("DELETE", "/rest/workflow/" + name.group(1), null, null);
    Assert.assertEquals(200, root.status);
  }

  private static void entry(ZipOutputStream out, String name, String text) throws Exception {
    out.putNextEntry(new ZipEntry(name));
    out.write(text.getBytes("UTF-8"));
    out.closeEntry();
  }

  /**
   * Runs a command on an issue as root through REST; the command text is URL-encoded, so "priority
   * Minor" is sent as "priority+Minor".
   */
  private static String command(String issue, String command) throws Exception {
    return root.request("POST", "/rest/issue/" + issue + "/execute?command=" + URLEncoder.encode(command, "UTF-8"), null, null);
  }

  @Test
  public void uploadedRuleChangesIssue() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity issue = InProgram.issue(1);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).setSummaryAndDescription("The first issue [wf]", "Seen on the start page.", issue);
        return null;
      }
    });
    // Reading the issue back through REST shows that the rule's change was stored.
    Assert.assertTrue(root.get("/rest/issue/DEMO-1").contains("<field name=\"Priority\"><value>Critical</value>"));
  }

  @Test
  public void scheduledRuleRunsOnItsTrigger() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() throws Exception {
        Entity issue = InProgram.issue(2);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).setSummaryAndDescription("The second issue [sched]", "Seen in the issue list.", issue);
        return null;
      }
    });
    // triggered once the change is committed, so the job's own session sees it
    Scheduler scheduler = (Scheduler) ServiceLocator.getBean("quartzScheduler");
    // Fires every job in the scheduled-rule group at once instead of waiting for the far-off cron
    // time.
    for (String job : scheduler.getJobNames(StatelessOnScheduleRule.JOB_GROUP)) {
      scheduler.triggerJob(job, StatelessOnScheduleRule.JOB_GROUP);
    }
    // Polls up to 50 times at 100 ms, about five seconds, for the job to write the description.
    for (int i = 0; i < 50 && !root.get("/rest/issue/DEMO-2").contains("Stamped on schedule"); i++) {
      Thread.sleep(100);
    }
    Assert.assertTrue(root.get("/rest/issue/DEMO-2").contains("<field name=\"description\"><value>Stamped on schedule</value>"));
  }

  @Test
  public void stateMachineRefusesTransition() throws Exception {
    String answer = command("DEMO-2", "priority Minor");
    // a field that a state machine drives takes its events, not a value command (CustomFieldEditorManager.isOverriden)
    Assert.assertTrue(answer, answer.contains("Unknown command: Priority expected: minor"));
    // The refused command must leave DEMO-2 without the value Minor.
    Assert.assertFalse(root.get("/rest/issue/DEMO-2").contains("<value>Minor</value>"));
  }
}
