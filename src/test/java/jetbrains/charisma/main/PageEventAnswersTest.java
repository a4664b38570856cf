/*
 * Drives page events through Pages.postEvent and AdminPagesTest.events against the running
 * program, then checks the script each answer returns. The cases are closing the saved-search
 * dialog after a delete, refusing guest login, redrawing group permissions after a role is added,
 * and keeping the stored visibility when the licence refuses a group. id looks entities up by name
 * in an InProgram session, so that their id strings can be posted as form values.
 */
package jetbrains.charisma.main;

import jetbrains.charisma.smartadmin.AdminPagesTest;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** What a page's own event answers for the page to close a dialog, redraw a panel or refuse. */
public class PageEventAnswersTest {
  /**
   * Takes the first entity of the given type whose name property equals name. Every name passed
   * must already exist: Observer comes from PreparedDatabase, Readers and Insiders are created
   * just before the lookup, and Short-lived is saved earlier in its test.
   */
  private static String id(String type, String name) throws Exception {
    return InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.query(null, type, new PropertyEqual("name", name))).toIdString());
  }

  @Test
  public void savedSearchDialogClosesAfterDelete() throws Exception {
    String path = "/Issues/DEMO?q=DEMO-1";
    // First saves the current search as a folder named Short-lived, so that it exists when its id
    // is looked up below.
    AdminPagesTest.events(path, "SmartUI.I.sp.sl.saveSearchLink:click", "SmartUI.I.sp.searchField=DEMO-1",
        "SmartUI.I.sb.s.ewfd.saveWatchFolder:click", "SmartUI.I.sb.s.ewfd.watchFolderName=Short-lived&SmartUI.I.sb.s.ewfd.pinnedCheckbox=false");
    // Opens the settings dialog for that saved search, with its id as p0, then calls the dialog's
    // delete method. The answer must both report the deletion and hide the dialog.
    String answer = AdminPagesTest.events(path, "SmartUI.I.sb.s.wfm.showSettingsDialog:click", "p0=" + id("SavedQuery", "Short-lived"),
        "SmartUI.I.sb.s.ewfd:methodCall_delete", "");
    Assert.assertTrue(answer, answer.contains("Saved search has been deleted."));
    Assert.assertTrue(answer, answer.contains("editWatchFolderDlg\", []).setVisible(false)"));
  }

  @Test
  public void loginAsGuestIsRefusedForTheBannedGuest() throws Exception {
    // Posts with a fresh client that never logged in. PreparedDatabase writes the guest as banned,
    // so the guest link is answered with the incorrect-credentials message.
    String answer = Pages.postEvent(RunningProgram.get().client(), "/Login", "LoggedOut.L.loginAsGuestLink:click", "LoggedOut.L.rememberMe=true");
    Assert.assertTrue(answer, answer.contains("The username, email or password you entered is incorrect"));
  }

  @Test
  public void addedGroupRoleRedrawsThePermissions() throws Exception {
    Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=Readers");
    String answer = AdminPagesTest.events("/EditGroup/Readers", "SmartAdmin.E.EditGroupRoles.addRoleToGroup:click", "",
        "SmartAdmin.E.EditGroupRoles.EditUserRoleDialog.addRoleButton:click", "SmartAdmin.E.EditGroupRoles.EditUserRoleDialog.roleRole=" + id("Role", "Observer"));
    Assert.assertTrue(answer, answer.contains("Role assigned."));
    // The (?s) flag lets .* cross line breaks, so the permissions panel name and Read Issue, which
    // Observer holds, may sit on different lines, as long as they come in that order.
    Assert.assertTrue(answer, answer.matches("(?s).*ViewGroupPermissions_viewGroupPermissions.*Read Issue.*"));
  }

  @Test
  public void refusedVisibilityRedrawsTheStoredGroup() throws Exception {
    Pages.postEvent("/CreateGroup", "SmartAdmin.C.EditGroupMain.saveGroup:click", "SmartAdmin.C.EditGroupMain.groupName=Insiders");
    String answer = Pages.postEvent("/Issue/DEMO-1", "SmartUI.I.ic.icr.iv.issueVisibilityCombo:change", "SmartUI.I.ic.icr.iv.issueVisibilityCombo=" + id("UserGroup", "Insiders"));
    Assert.assertTrue(answer, answer.contains("set permitted group to issue due to license restrictions"));
    // The licence refuses the group, and the answer redraws the combo with the group the issue
    // still has, All Users, not the one requested.
    Assert.assertTrue(answer, answer.contains("Visible to group: All Users") && !answer.contains("Visible to group: Insiders"));
  }
}
