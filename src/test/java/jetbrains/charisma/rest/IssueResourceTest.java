package jetbrains.charisma.rest;

import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/**
 * The issue resource over HTTP on the running program, logged in as root.
 */
public class IssueResourceTest {
  private static String check(RunningProgram.Client c, String answer, String... parts) {
    for (String part : parts) {
      Assert.assertTrue(c.status + " " + answer, answer.contains(part));
    }
    return answer;
  }

  @Test
  public void explore() throws Exception {
    RunningProgram p = RunningProgram.get();
    RunningProgram.Client anon = p.client();
    String[] paths = {"/rest/issue/DEMO-1"};
    for (String s : paths) {
      String a = anon.get(s);
      System.out.println("ANON " + s + " " + anon.status + " " + a);
    }
    RunningProgram.Client c = p.client().login("root", RunningProgram.PASSWORD);
    System.out.println("LOGIN " + c.status);
    String[] more = {"/rest/issue/DEMO-1", "/rest/issue/DEMO-99", "/rest/issue/count?filter=project:DEMO", "/rest/issue/byproject/DEMO",
      "/rest/issue/DEMO-1/comment", "/rest/issue/DEMO-1/attachment", "/rest/issue/DEMO-1/link", "/rest/issue/DEMO-1/history", "/rest/issue/DEMO-1/changes",
      "/rest/issue/has/DEMO-1", "/rest/issue/DEMO-1/tags", "/rest/user/current", "/rest/admin/project", "/rest/admin/user", "/rest/admin/group", "/rest/admin/role",
      "/rest/admin/customfield/bundle", "/rest/admin/customfield/field", "/rest/admin/issueLinkType", "/rest/admin/setup/email", "/rest/export/DEMO/issues", "/rest/workflow",
      "/rest/admin/permission", "/rest/admin/customfield/type", "/rest/export/links"};
    for (String s : more) {
      String a = c.get(s);
      System.out.println("ROOT " + s + " " + c.status + " " + (a.length() > 400 ? a.substring(0, 400) : a));
    }
  }
}
