package jetbrains.charisma.smartadmin;

import jetbrains.charisma.main.Pages;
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
  }

  @Test
  public void editUser() throws Exception {
    Pages.assertPage("/EditUser/root", 200, "<title>User: root</title>");
  }

  @Test
  public void groups() throws Exception {
    Pages.assertPage("/Groups", 200, "<title>Groups | Issue Tracker</title>");
  }

  @Test
  public void createGroup() throws Exception {
    Pages.assertPage("/CreateGroup", 200, "Administration");
  }

  @Test
  public void editGroup() throws Exception {
    Pages.assertPage("/EditGroup/All%20Users", 200, "<title>Group: All Users");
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
