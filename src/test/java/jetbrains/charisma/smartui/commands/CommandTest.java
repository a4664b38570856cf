package jetbrains.charisma.smartui.commands;

import java.net.URLEncoder;
import jetbrains.charisma.main.RunningProgram;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Commands on DEMO-2 through REST 12.15 and 12.16.
 */
public class CommandTest {
  private static RunningProgram.Client root;

  @BeforeClass
  public static void login() throws Exception {
    root = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
  }

  @AfterClass
  public static void restore() throws Exception {
    execute("priority Normal");
  }

  private static String execute(String command) throws Exception {
    return root.request("POST", "/rest/issue/DEMO-2/execute?command=" + URLEncoder.encode(command, "UTF-8"), null, null);
  }

  @Test
  public void commandChangesIssue() throws Exception {
    String answer = execute("priority Critical tag foo");
    Assert.assertEquals(answer, 200, root.status);
    Assert.assertTrue(root.get("/rest/issue/DEMO-2").contains("<field name=\"Priority\"><value>Critical</value>"));
    Assert.assertTrue(root.get("/rest/issue/DEMO-2/tags").contains("foo"));
  }

  @Test
  public void unknownValueIsRefused() throws Exception {
    String answer = execute("priority Nosuch");
    Assert.assertEquals(400, root.status);
    Assert.assertTrue(answer, answer.contains("<error>Unknown command: Priority expected: nosuch</error>"));
  }

  @Test
  public void halfTypedCommandIsSuggested() throws Exception {
    String assist = root.get("/rest/issue/DEMO-2/execute/intellisense?command=" + URLEncoder.encode("priority Cri", "UTF-8"));
    Assert.assertTrue(assist, assist.contains("<option>Critical</option>"));
  }
}
