package jetbrains.charisma.smartadmin;

import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** Area 4: projects, users, groups and roles, signed in as root. */
public class AdminPagesTest {
  @Test
  public void projects() throws Exception {
    Pages.assertPage("/Projects", 200, "<title>Projects | Issue Tracker</title>");
  }

  @Test
  public void createProjectStopsAtProjectLimit() throws Exception {
    Pages.assertPage("/CreateProject", 500, "Can't create project due to license restrictions: projects limit exceeded.");
  }

  @Test
  public void editProject() throws Exception {
    Pages.assertPage("/EditProject/DEMO", 200, "<title>Project: Demo project");
    Pages.assertPage("/EditProject/NOPE", 404, "Project was not found or has been removed.");
  }

  @Test
  public void users() throws Exception {
    Pages.assertPage("/Users", 200, "<title>Users | Issue Tracker</title>");
    String answer = Pages.postEvent("/Users", "SmartAdmin.Users.searchButton:click", "SmartAdmin.Users.queryText=guest");
    Assert.assertTrue(answer, answer.contains("/Users?query=guest"));
  }

  @Test
  public void createUserStopsAtUserLimit() throws Exception {
    String answer = Pages.postEvent("/Users", "SmartAdmin.Users.cr:methodCall_submit", "__param__login=newbie&__param__password=pw&__param__fullName=New");
    Assert.assertTrue(answer, answer.contains("Can\\'t create user due to license restrictions!"));
  }

  @Test
  public void editUser() throws Exception {
    Pages.assertPage("/EditUser/root", 200, "<title>User: root</title>");
    Pages.assertPage("/EditUser/nobody", 404, "User [nobody] is not found.");
  }

  @Test
  public void groups() throws Exception {
    Pages.assertPage("/Groups", 200, "<title>Groups | Issue Tracker</title>");
  }

  @Test
  public void createGroup() throws Exception {
    String answer = Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=QA");
    Assert.assertTrue(answer, answer.contains("window.location.href = \"/EditGroup/QA?b=Roles\""));
    Pages.assertPage("/EditGroup/QA", 200, "<title>Group: QA");
  }

  @Test
  public void editGroup() throws Exception {
    Pages.assertPage("/EditGroup/All%20Users", 200, "<title>Group: All Users");
    Pages.assertPage("/EditGroup/nothing", 404, "Group [nothing] is not found.");
  }

  @Test
  public void roles() throws Exception {
    Pages.assertPage("/Roles", 200, "<title>Roles | Issue Tracker</title>");
  }

  @Test
  public void editRole() throws Exception {
    Pages.assertPage("/EditRole/Administrator", 200, "<title>Role: Administrator</title>");
  }
}
