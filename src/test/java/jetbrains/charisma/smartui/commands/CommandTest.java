/*
 * Runs issue commands against DEMO-2 over REST as root, with one login shared by all tests. The
 * class setup attaches the State and Assignee fields to DEMO and makes root an assignee through
 * assignee(true). restore sets DEMO-2 back to Submitted after all tests have run. Tests post
 * command text to the execute path and read the result back through the issue, its tags, issue
 * counts or the intellisense answer.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import java.net.URLEncoder;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Commands on DEMO-2 through REST.
 */
public class CommandTest {
  /**
   * Logged in once in login and used by every test; its status holds the last request's HTTP code.
   */
  private static RunningProgram.Client root;

  @BeforeClass
  public static void login() throws Exception {
    root = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // the prepared DEMO lacks the State and Assignee fields a new project gets; attach them as an admin would (REST)
    root.request("PUT", "/rest/admin/project/DEMO/customfield/State", null, null);
    root.request("PUT", "/rest/admin/project/DEMO/customfield/Assignee", null, null);
    // root must be in the Assignee bundle before "assignee root" or "for me" can name him.
    assignee(true);
  }

  /**
   * root joins (or leaves) DEMO's assignees, as the bundle editor's "add user" (or "remove") does.
   */
  private static void assignee(final boolean join) throws Exception {
    // In one session this finds DEMO, takes the bundle of its Assignee field, and adds root to
    // that bundle's individuals or removes him.
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity demo = ProjectImpl.findProject(PreparedDatabase.PROJECT);
        // getPersistentClassInstance gives the Project class so getProjectCustomField can be
        // called with the DEMO entity.
        Entity bundle = AssociationSemantics.getToOne(((ProjectImpl) DnqUtils.getPersistentClassInstance(demo, "Project")).getProjectCustomField("Assignee", demo), "bundle");
        if (join) {
          DirectedAssociationSemantics.createToMany(bundle, "individuals", InProgram.users().getRoot());
        } else {
          DirectedAssociationSemantics.removeToMany(bundle, "individuals", InProgram.users().getRoot());
        }
        return null;
      }
    });
  }

  @AfterClass
  public static void restore() throws Exception {
    // Only the state is put back; the assignee, the tag foo and any build value set by the tests
    // stay on DEMO-2.
    execute("state Submitted");
  }

  private static String execute(String command) throws Exception {
    // The command is form-encoded, so "state Fixed" is sent as "state+Fixed".
    return root.request("POST", "/rest/issue/DEMO-2/execute?command=" + URLEncoder.encode(command, "UTF-8"), null, null);
  }

  @Test
  public void commandChangesIssue() throws Exception {
    // One command line sets the state, the assignee and a tag at once.
    String answer = execute("state Fixed assignee root tag foo");
    Assert.assertEquals(answer, 200, root.status);
    String issue = root.get("/rest/issue/DEMO-2");
    Assert.assertTrue(issue, issue.contains("<field name=\"State\"><value>Fixed</value>") && issue.contains("<field name=\"Assignee\"><value>root</value>"));
    Assert.assertTrue(root.get("/rest/issue/DEMO-2/tags").contains("foo"));
  }

  @Test
  public void assignToMeAsTheToolbarSendsIt() throws Exception {
    Assert.assertEquals(execute("for me"), 200, root.status);
    Assert.assertTrue(root.get("/rest/issue/DEMO-2").contains("<field name=\"Assignee\"><value>root</value>"));
  }

  @Test
  public void starAndUnstarAUser() throws Exception {
    Assert.assertEquals(execute("star root"), 200, root.status);
    Assert.assertEquals("callback(\"1\")", root.get("/rest/issue/count?filter=tag:%20Star"));
    // the watchers list's star sends "unstar <login>"; a watcher need not be an assignee
    assignee(false);
    try {
      Assert.assertEquals(execute("unstar root"), 200, root.status);
    } finally {
      assignee(true);
    }
    // After the unstar, the count of issues tagged Star goes back to "0".
    Assert.assertEquals("callback(\"0\")", root.get("/rest/issue/count?filter=tag:%20Star"));
  }

  @Test
  public void buildValueIsSet() throws Exception {
    // the field and a build as the admin REST makes them; the build's keyword follows the store
    root.request("PUT", "/rest/admin/project/DEMO/customfield/Fixed%20in%20build", null, null);
    // Adds build 42 to the project's build bundle.
    root.request("PUT", "/rest/admin/customfield/buildBundle/Demo%20project%20Builds/42", null, null);
    // Polls up to 50 times at 100 ms for build 42's entry in the export, then goes on anyway.
    for (int i = 0; i < 50 && !root.get("/prefixtreestatistics/export").contains("CUSTOM_BUILD,\"42\""); i++) {
      Thread.sleep(100);
    }
    // The half-typed value "4" must already suggest 42.
    String assist = root.get("/rest/issue/DEMO-2/execute/intellisense?command=" + URLEncoder.encode("Fixed in build 4", "UTF-8"));
    Assert.assertTrue(assist, assist.contains("<option>42</option>"));
    Assert.assertEquals(execute("Fixed in build 42"), 200, root.status);
    Assert.assertTrue(root.get("/rest/issue/DEMO-2").contains("<field name=\"Fixed in build\"><value>42</value>"));
  }

  @Test
  public void unknownValueIsRefused() throws Exception {
    String answer = execute("priority Nosuch");
    // An unknown value is answered with 400 and an error element naming the expected field.
    Assert.assertEquals(400, root.status);
    Assert.assertTrue(answer, answer.contains("<error>Unknown command: Priority expected: nosuch</error>"));
  }

  @Test
  public void halfTypedCommandIsSuggested() throws Exception {
    String assist = root.get("/rest/issue/DEMO-2/execute/intellisense?command=" + URLEncoder.encode("priority Cri", "UTF-8"));
    Assert.assertTrue(assist, assist.contains("<option>Critical</option>"));
  }
}
