/*
 * Drives the admin pages of a running program over HTTP while signed in as root, and checks each
 * answer's status and text. Plain page tests go through Pages.assertPage. Event tests post to
 * /_events, either one event at a time through Pages.postEvent or as a sequence through events. A
 * sequence keeps every post in the one window scraped from the page, so a later event can act on a
 * dialog an earlier one opened. Entity ids for those posts are scraped from rendered links by p0,
 * and each group the tests create gets a different name.
 */
package jetbrains.charisma.smartadmin;

import java.net.URLEncoder;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** Projects, users, groups and roles, signed in as root. */
public class AdminPagesTest {
  /**
   * Opens path as root and posts the events (event, fields, event, fields...) in that one window;
   * returns the last answer.
   */
  public static String events(String path, String... eventsAndFields) throws Exception {
    // The page load and every post below use this one client, and the window id scraped from that
    // load is posted only with it.
    RunningProgram.Client c = Pages.root();
    // With (?s) the dot also spans newlines, and the greedy .* makes the last window.windowId
    // assignment on the page win; if there is none, replaceFirst leaves the whole page as the id.
    String window = c.get(path).replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
    String answer = null;
    // Arguments are read in pairs, event then fields: four arguments post twice and return the
    // second answer, no arguments return null, and an odd count throws
    // ArrayIndexOutOfBoundsException on the missing fields.
    for (int i = 0; i < eventsAndFields.length; i += 2) {
      // Only the event name is URL-encoded; fields go into the body as given, so callers pass them
      // already form-encoded, and an empty fields string leaves a trailing ampersand.
      answer = c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=" + URLEncoder.encode(eventsAndFields[i], "UTF-8") + "&window_id=" + window + "&" + eventsAndFields[i + 1]);
    }
    return answer;
  }

  /** The entity id (p0) of the first link of that widget on the page. */
  private static String p0(String path, String widget) throws Exception {
    // The lazy .*? takes the first match, and widget goes into the pattern unescaped, so a caller
    // may pass a pattern such as addGroup(?:WhenEmpty)?Link. For a link ending in .banUser"
    // p0="42" the result is 42; with no match the whole page is returned.
    return Pages.root().get(path).replaceFirst("(?s).*?\\." + widget + "\" p0=\"([^\"]+)\".*", "$1");
  }

  @Test
  public void projects() throws Exception {
    Pages.assertPage("/Projects", 200, "<title>Projects | Issue Tracker</title>");
  }

  @Test
  public void createProjectStopsAtProjectLimit() throws Exception {
    // The project limit is already reached, so the page answers 500 and its HTML escapes the
    // apostrophe as &#39;.
    Pages.assertPage("/CreateProject", 500, "Can&#39;t create project due to license restrictions: projects limit exceeded.");
  }

  @Test
  public void editProject() throws Exception {
    Pages.assertPage("/EditProject/DEMO", 200, "<title>Project: Demo project");
    Pages.assertPage("/EditProject/NOPE", 404, "This page was not found!");
  }

  @Test
  public void users() throws Exception {
    Pages.assertPage("/Users", 200, "<title>Users | Issue Tracker</title>");
    // The search button posts the query field, and the answer sends the browser to the list URL
    // that carries the query.
    String answer = Pages.postEvent("/Users", "SmartAdmin.Users.searchButton:click", "SmartAdmin.Users.queryText=guest");
    Assert.assertTrue(answer, answer.contains("/Users?query=guest"));
  }

  @Test
  public void createUserStopsAtUserLimit() throws Exception {
    String answer = Pages.postEvent("/Users", "SmartAdmin.Users.cr:methodCall_submit", "__param__login=newbie&__param__password=pw&__param__fullName=New");
    // The message comes inside a script string where the apostrophe is escaped, so the text
    // searched for is a backslash followed by a quote.
    Assert.assertTrue(answer, answer.contains("Can\\'t create user due to license restrictions!"));
  }

  @Test
  public void editUser() throws Exception {
    Pages.assertPage("/EditUser/root", 200, "<title>User: root</title>");
    Pages.assertPage("/EditUser/nobody", 404, "This page was not found!");
  }

  @Test
  public void groups() throws Exception {
    Pages.assertPage("/Groups", 200, "<title>Groups | Issue Tracker</title>");
  }

  @Test
  public void createGroup() throws Exception {
    String answer = Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=QA");
    // Saving a new group answers with a redirect to its edit page on the Roles tab, and the group
    // can then be opened by its name.
    Assert.assertTrue(answer, answer.contains("window.location.href = \"/EditGroup/QA?b=Roles\""));
    Pages.assertPage("/EditGroup/QA", 200, "<title>Group: QA");
  }

  @Test
  public void editGroup() throws Exception {
    Pages.assertPage("/EditGroup/All%20Users", 200, "<title>Group: All Users");
    Pages.assertPage("/EditGroup/nothing", 404, "This page was not found!");
  }

  @Test
  public void roles() throws Exception {
    Pages.assertPage("/Roles", 200, "<title>Roles | Issue Tracker</title>");
  }

  @Test
  public void editRole() throws Exception {
    Pages.assertPage("/EditRole/Administrator", 200, "<title>Role: Administrator</title>");
  }

  @Test
  public void emptyRequiredNamesAreRefused() throws Exception {
    String answer = Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=");
    Assert.assertTrue(answer, answer.contains("Name is required"));
    answer = Pages.postEvent("/EditProject/DEMO", "SmartAdmin.E.EditProjectMain.saveProject:click", "SmartAdmin.E.EditProjectMain.projectName=&SmartAdmin.E.EditProjectMain.shortName=DEMO");
    Assert.assertTrue(answer, answer.contains("Name is required"));
    // The refused save leaves the project's name as it was.
    Pages.assertPage("/EditProject/DEMO", 200, "<title>Project: Demo project");
  }

  @Test
  public void guestIsNotDeletedUnbannedOrMerged() throws Exception {
    // The first banUser link on /Users is taken as guest's id for all three refusals below.
    String guest = p0("/Users", "banUser");
    Assert.assertTrue(Pages.postEvent("/Users", "SmartAdmin.Users:methodCall_delete", "__param__u=" + guest).contains("Removing guest is prohibited"));
    Assert.assertTrue(Pages.postEvent("/Users", "SmartAdmin.Users.usersList.banUser:click", "p0=" + guest).contains("unban user due to license restrictions."));
    // Merge needs its picker dialog, so the click that opens it and the save that picks guest go
    // to the same window.
    String answer = events("/Users", "SmartAdmin.Users.usersList.mergeUser:click", "p0=" + guest, "SmartAdmin.Users.usersList.SelectUserDialog:methodCall_save", "__param__user=" + guest);
    Assert.assertTrue(answer, answer.contains("merge user with himself, root or guest."));
  }

  /** /Groups: each dialog's markup is closed before the next; "Add User" lists the users to pick. */
  @Test
  public void groupsPageDialogs() throws Exception {
    Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=Testers");
    String page = Pages.assertPage("/Groups", 200, "SmartAdmin.G.InfoDlg.infoDlg");
    // split with limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces and equal
    // lengths mean equal counts of openings and closings: "<div><div></div></div>" gives 3 and 3.
    Assert.assertEquals(page.split("<div", -1).length, page.split("</div>", -1).length);
    // The click opens the add-user dialog for the first group listed, and the Load event then asks
    // its combo for users whose text starts with ro, from the first result on.
    String answer = events("/Groups", "SmartAdmin.G.addUserToGroup:click", "p0=" + p0("/Groups", "addUserToGroup"), "SmartAdmin.G.SelectUserDialog.selectUserCombo:Load", "prefix=ro&skip=0");
    Assert.assertTrue(answer, answer.contains("Root (root)"));
  }

  /** Merge's user picker lists the users that can be merged into guest: not guest himself nor root. */
  @Test
  public void mergePickerLeavesOutRootAndGuest() throws Exception {
    String answer = events("/Users", "SmartAdmin.Users.usersList.mergeUser:click", "p0=" + p0("/Users", "banUser"), "SmartAdmin.Users.usersList.SelectUserDialog.selectUserCombo:Load", "prefix=&skip=0");
    // An empty prefix lists every user the picker offers, so the two absent names are left out by
    // the picker itself.
    Assert.assertTrue(answer, answer.contains("select user") && !answer.contains("Guest (guest)") && !answer.contains("Root (root)"));
  }

  /** Asserts that a page, or an event's answer (its markup escaped), closes each div it opens. */
  public static void assertDivsClosed(String answer) {
    // In an event's answer the markup sits in script strings with < written as the six characters
    // backslash-u003C; the Java literal here is that text, not a character, and replacing it
    // restores the tags. Closings are counted as </div without the >.
    String html = answer.replace("\\u003C", "<");
    Assert.assertEquals(html.split("<div", -1).length, html.split("</div", -1).length);
  }

  /**
   * A group's Assign Role dialog, a project's page, its Select Workflows and assignees' group
   * dialogs, a user's Select Groups dialog and the mailbox settings dialog close their markup.
   */
  @Test
  public void editPagesCloseTheirDialogs() throws Exception {
    Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=Reviewers");
    assertDivsClosed(Pages.assertPage("/EditGroup/Reviewers", 200, "editUserRoleDlg"));
    assertDivsClosed(Pages.assertPage("/EditProject/DEMO", 200, "editProjectSaveDlg"));
    assertDivsClosed(events("/EditProject/DEMO", "SmartAdmin.E.tab_Workflow.attachWorkflow1:click", ""));
    // The pattern matches either addGroupLink or addGroupWhenEmptyLink, whichever appears first on
    // the project page.
    assertDivsClosed(events("/EditProject/DEMO", "SmartAdmin.E.tab_Assignees.assigneesPanel.addGroupWhenEmptyLink:click", "p0=" + p0("/EditProject/DEMO", "addGroup(?:WhenEmpty)?Link")));
    assertDivsClosed(events("/EditUser/root", "SmartAdmin.E.EditUserGroups.addUserToGroup:click", ""));
    assertDivsClosed(events("/MailBox", "SmartAdmin.M.s.settings:click", ""));
  }

  @Test
  public void groupDiffWithItselfIsRefused() throws Exception {
    String group = p0("/Groups", "diffGroup");
    // The same group id is used both for the row clicked and for the group chosen in the dialog.
    String answer = events("/Groups", "SmartAdmin.G.diffGroup:click", "p0=" + group, "SmartAdmin.G.SelectGroupDialog:methodCall_select", "__param__group=" + group);
    Assert.assertTrue(answer, answer.contains("show diff for the same group."));
  }

  @Test
  public void createAndDeleteRole() throws Exception {
    Assert.assertTrue(Pages.postEvent("/EditRole", "SmartAdmin.E.saveRole:click", "SmartAdmin.E.roleName=").contains("Name is required"));
    // permission_4_0=on is a ticked permission checkbox; a named role with it saves.
    Assert.assertTrue(Pages.postEvent("/EditRole", "SmartAdmin.E.saveRole:click", "SmartAdmin.E.roleName=Tester&SmartAdmin.E.Permission.permission_4_0=on").contains("Changes have been saved."));
    // The greedy .* makes the last p0 directly followed by p1="Tester" the new role's id.
    String role = Pages.assertPage("/Roles", 200, "p1=\"Tester\"").replaceFirst("(?s).*p0=\"([^\"]+)\" p1=\"Tester\".*", "$1");
    Pages.postEvent("/Roles", "SmartAdmin.R:methodCall_delete", "__param__r=" + role);
    Assert.assertFalse(Pages.root().get("/Roles").contains("p1=\"Tester\""));
    // The first deleteRole link is a role whose deletion is refused; the group test below uses the
    // same link as the Administrator role.
    Assert.assertTrue(Pages.postEvent("/Roles", "SmartAdmin.R:methodCall_delete", "__param__r=" + p0("/Roles", "deleteRole")).contains("Could not delete role"));
  }

  @Test
  public void renameGroupAndGiveItARole() throws Exception {
    Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=Ops");
    // Ops+Team is the form encoding of "Ops Team"; the redirect to the renamed group's page writes
    // the space as %20.
    String answer = Pages.postEvent("/EditGroup/Ops", "SmartAdmin.E.EditGroupMain.saveGroup:click", "SmartAdmin.E.EditGroupMain.groupName=Ops+Team");
    Assert.assertTrue(answer, answer.contains("/EditGroup/Ops%20Team?b=Roles"));
    String dialog = "SmartAdmin.E.EditGroupRoles.EditUserRoleDialog.";
    // Three steps in one window: open the group's role dialog, then press its add button with
    // roleRole set to the id of the first deleteRole link on /Roles.
    events("/EditGroup/Ops%20Team", "SmartAdmin.E.EditGroupRoles.addRoleToGroup:click", "", dialog + "addRoleButton:click", dialog + "roleRole=" + p0("/Roles", "deleteRole"));
    // The REST listing of the group's roles shows Administrator, which ties that link's id to the
    // Administrator role.
    Pages.assertPage("/rest/admin/group/Ops%20Team/role", 200, "<userRole name=\"Administrator\">");
  }

  /** Each ticked group is posted as one value of the multi-select; all of them are kept. */
  @Test
  public void addUserToGroups() throws Exception {
    String dialog = "SmartAdmin.E.EditUserGroups.SelectGroupsDialog";
    String fields = "";
    for (String name : new String[]{"Support", "Sales"}) {
      Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=" + name);
      // Each group's id is looked up by name in a database session; the loop builds
      // "&<dialog>.selectGroupMulti=<id>" twice, one repeated field per group.
      fields += "&" + dialog + ".selectGroupMulti=" + InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", name))).toIdString());
    }
    // substring(1) drops the leading ampersand; both values are posted with the save in the dialog
    // that the click opened.
    events("/EditUser/root", "SmartAdmin.E.EditUserGroups.addUserToGroup:click", "", dialog + ":methodCall_save", fields.substring(1));
    Pages.assertPage("/rest/admin/user/root/group", 200, "name=\"Support\"");
    Pages.assertPage("/rest/admin/user/root/group", 200, "name=\"Sales\"");
  }

  @Test
  public void adminMessageClosedForTheSession() throws Exception {
    // A client of its own rather than Pages.root(), so the message is checked again on the same
    // client that closed it.
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    Assert.assertTrue(c.get("/Projects").contains("free upgrade period"));
    // Closing goes through the postEvent overload that takes this client.
    Pages.postEvent(c, "/Projects", "SmartAdmin.AdminMenu:methodCall_onMessageClose", "");
    Assert.assertFalse(c.get("/Projects").contains("free upgrade period"));
  }

  @Test
  public void requestsWithoutUserAreRefusedByTheirOwnChecks() throws Exception {
    Pages.postEvent("/Workflows", "SmartAdmin.W:methodCall_restoreWorkflows", "");
    for (String path : new String[]{"/WorkflowDistributive/States.zip", "/BackupFile/x.zip", "/CommentWidget/DEMO-1", "/prefixtreestatistics/export"}) {
      // A fresh client that never logs in, one for each path; its status is read after get.
      RunningProgram.Client nobody = RunningProgram.get().client();
      String page = nobody.get(path);
      Assert.assertEquals(path + ": " + page, 403, nobody.status);
      Assert.assertTrue(path + ": " + page, page.contains("You have no access rights to view this page!") && page.contains("(not logged in)"));
    }
    // The export that the anonymous client was refused answers 200 for root.
    Assert.assertTrue(Pages.assertPage("/prefixtreestatistics/export", 200, "CUSTOM_STATE,").length() > 0);
  }
}
