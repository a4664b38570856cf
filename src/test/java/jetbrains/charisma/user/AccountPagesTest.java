/*
 * Exercises the account pages of the running program over HTTP: page loads checked by their text,
 * login through a posted method call, refused registrations, password changes, and profile,
 * avatar, time zone and notification settings saved through /_events. Most tests first read a
 * page's window id and then post events bound to that window. The window(), click() and save()
 * helpers do this for root's profile. Tests that change root's settings set them back at the end.
 */
package jetbrains.charisma.user;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/** Log-in, registration, password and profile pages. */
public class AccountPagesTest {
  @Test
  public void login() throws Exception {
    Pages.assertPage("/Login", 200, "Remember me");
    // A client that is not logged in; it carries its session across the posts, so /Dashboard
    // answers 200 after the login.
    RunningProgram.Client c = RunningProgram.get().client();
    // The string ends with "password=", so each attempt just appends the password to try.
    String login = "__param__loginOrEmail=root&__param__asGuest=false&__param__password=";
    String answer = Pages.postEvent(c, "/Login", "LoggedOut.L:methodCall_login", login + "wrong");
    Assert.assertTrue(answer, answer.contains("The username, email or password you entered is incorrect"));
    answer = Pages.postEvent(c, "/Login", "LoggedOut.L:methodCall_login", login + RunningProgram.PASSWORD);
    Assert.assertTrue(answer, answer.contains("loginComplete = true"));
    c.get("/Dashboard");
    Assert.assertEquals(200, c.status);
  }

  @Test
  public void registerForm() throws Exception {
    Pages.assertPage("/RegisterUserForm", 200, "Confirm password");
  }

  @Test
  public void registrationStopsAtUserLimit() throws Exception {
    // The test expects this registration to be refused because the user limit is reached. The
    // apostrophe arrives escaped in the answer.
    String answer = Pages.postEvent("/RegisterUserForm", "LoggedOut.R.register:click", "LoggedOut.R.login=newbie&LoggedOut.R.password=pw&LoggedOut.R.confirmPassword=pw");
    Assert.assertTrue(answer, answer.contains("Can\\'t create user due to license restrictions: users limit exceeded."));
  }

  @Test
  public void registrationWithoutPasswordIsRefused() throws Exception {
    String answer = Pages.postEvent("/RegisterUserForm", "LoggedOut.R.register:click", "LoggedOut.R.login=newbie&LoggedOut.R.password=");
    Assert.assertTrue(answer, answer.contains("Password is required!"));
  }

  @Test
  public void changePasswordWithoutKeyIsRefused() throws Exception {
    // Without a restore key in the request, the page reports the key as invalid.
    Pages.assertPage("/ChangePassword", 200, "Password restore key is invalid");
  }

  @Test
  public void profile() throws Exception {
    Pages.assertPage("/User/root", 200, "<title>root profile</title>");
  }

  /** On one's own profile, a picture uploaded from the avatar's link is one's comments' author picture once the profile is saved. */
  @Test
  public void avatarUpload() throws Exception {
    RunningProgram.Client c = Pages.root();
    // Without a window id in the page, the whole page text would be used as the id.
    String window = c.get("/User").replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
    String answer = c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=User.U.tabs.gst.av.uploadFile2:click&window_id=" + window);
    // Cuts the file input's name from the escaped answer, where attribute quotes are
    // backslash-escaped.
    String input = answer.replaceFirst("(?s).*type=\\\\\"file\\\\\" name=\\\\\"([^\\\\]+)\\\\\".*", "$1");
    // Template for one multipart part: field name, extra header text, then the value, with B as
    // the boundary.
    String part = "--B\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
    // One request carries the input's change event, the window id and the file named face.png, so
    // the upload is tied to that input.
    c.request("POST", "/_events", "multipart/form-data; boundary=B", String.format(part, "event_", "", input + ":change") + String.format(part, "window_id", "", window)
        + String.format(part, input, "; filename=\"face.png\"\r\nContent-Type: image/png", "a picture") + "--B--\r\n");
    // Only the save click makes the uploaded picture part of the profile.
    c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=User.U.saveButton:click&window_id=" + window);
    // DEMO-1's page must refer to the stored picture under /_persistent/face.png.
    Pages.assertPage("/Issue/DEMO-1", 200, "/_persistent/face.png?file=");
  }

  @Test
  public void unknownUserIsNotFound() throws Exception {
    Pages.assertPage("/User/nobody", 404, "was not found");
  }

  @Test
  public void changePassword() throws Exception {
    // The replace call expands each "U." to the dialog's full prefix. The first %s is the repeated
    // new password and the second is the old password.
    String fields = "&U.newPassword1=secret&U.newPassword2=%s&U.oldPassword=%s".replace("U.", "User.U.ChangePasswordDialog.");
    String event = "User.U.ChangePasswordDialog:methodCall_updateNewPassword";
    // The two refused requests come first; only the third one changes the password.
    Assert.assertTrue(Pages.postEvent("/User/root", event, String.format(fields, "other", "secret")).contains("Doesn't match New password"));
    Assert.assertTrue(Pages.postEvent("/User/root", event, String.format(fields, "secret", "wrong")).contains("Wrong old password"));
    Assert.assertTrue(Pages.postEvent("/User/root", event, String.format(fields, "secret", "secret")).contains("Password updated"));
  }

  /** Profile settings saved with the page: the time zone tab (a plug-in tab, loaded when shown), a notification flag. */
  @Test
  public void profileSettings() throws Exception {
    String html = Pages.root().get("/User/root");
    // The time zone tab's number is parsed from its element id. If no element matches, parseInt
    // gets the whole page and the test fails with an exception.
    int tab = Integer.parseInt(html.replaceFirst("(?s).*id_User_U_tabs_ut_(\\d+)_userTimeZone.*", "$1"));
    String fields = "User.U.tabs.ut_" + tab + ".timezones=Europe%2FBerlin";
    // Copies every named field of the gst tab with its current value, URL-encoded, so saving the
    // page does not blank them.
    Matcher m = Pattern.compile("name=\"(User\\.U\\.tabs\\.gst\\.\\w+)\" value=\"([^\"]*)\"").matcher(html);
    while (m.find()) {
      fields += "&" + m.group(1) + "=" + URLEncoder.encode(m.group(2), "UTF-8");
    }
    Assert.assertTrue(save(tab, fields + "&User.U.tabs.nt.notifyOnOwnCheckbox=true").contains("User profile updated."));
    // After a reload, the checkbox must be rendered checked.
    Assert.assertTrue(Pages.root().get("/User/root").matches("(?s).*notifyOnOwnCheckbox\"[^>]*checked.*"));
    // Shows the time zone tab at the same index save() uses, tab + 2, and expects the saved zone
    // in its escaped answer.
    String shown = Pages.postEvent("/User/root", "User.U.tabs.profileTabs:tabactivate", "index=" + (tab + 2));
    Assert.assertTrue(shown, shown.contains("valueId=\\\"Europe/Berlin\\\""));
    // Saves again with the flag false to restore root's setting.
    save(tab, fields + "&User.U.tabs.nt.notifyOnOwnCheckbox=false");
  }

  /** Unticking "comments and votes only" in two open profile pages leaves it unticked. */
  @Test
  public void notificationBoxKeepsSubmittedState() throws Exception {
    // Both windows are opened before either one saves, so the second save works on a page loaded
    // before the first save.
    String w1 = window(), w2 = window();
    click(w1, "false");
    click(w2, "false");
    // Captures the checkbox markup after both saves and before the last click ticks it again.
    String box = Pages.root().get("/User/root").replaceFirst("(?s).*(<input[^>]*watchCommentsAndVotesOnly\"[^>]*>).*", "$1");
    // Ticks the box again so root's setting is back for other tests.
    click(window(), "true");
    Assert.assertFalse(box, box.contains("checked"));
  }

  private String window() throws Exception {
    return Pages.root().get("/User/root").replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
  }

  /** Clicks the "comments and votes only" box of window w, posting value, and saves the page. */
  private void click(String w, String value) throws Exception {
    // Both posts carry the window and the box value, so the save sees the value the click posted.
    // The colon in each event name is sent URL-encoded as %3A.
    String fields = "&window_id=" + w + "&User.U.tabs.nt.watchCommentsAndVotesOnly=" + value;
    Pages.root().request("POST", "/_events", "application/x-www-form-urlencoded", "event_=User.U.tabs.nt.watchCommentsAndVotesOnly%3Aclick" + fields);
    Pages.root().request("POST", "/_events", "application/x-www-form-urlencoded", "event_=User.U.saveButton%3Aclick" + fields);
  }

  /** Opens root's profile, shows the time zone tab, changes the zone and saves the page with fields. */
  private String save(int tab, String fields) throws Exception {
    RunningProgram.Client c = Pages.root();
    // The window parameter has an ampersand on both sides, so further fields can be appended
    // directly.
    String window = "&window_id=" + c.get("/User/root").replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1") + "&";
    String post = "application/x-www-form-urlencoded";
    // The tab is activated before its timezones change event is posted.
    c.request("POST", "/_events", post, "event_=User.U.tabs.profileTabs%3Atabactivate&index=" + (tab + 2) + window);
    c.request("POST", "/_events", post, "event_=" + URLEncoder.encode("User.U.tabs.ut_" + tab + ".timezones:change", "UTF-8") + window + fields);
    // Returns the save answer, which profileSettings checks for the confirmation text.
    return c.request("POST", "/_events", post, "event_=User.U.saveButton%3Aclick" + window + fields);
  }
}
