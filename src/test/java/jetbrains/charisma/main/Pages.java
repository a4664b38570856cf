package jetbrains.charisma.main;

import java.net.URLEncoder;
import org.junit.Assert;

/**
 * Test helper: root's browser on the running program, signed in once, and the checks that page
 * tests make on an answer.
 */
public class Pages {
  private static RunningProgram.Client root;

  public static synchronized RunningProgram.Client root() throws Exception {
    if (root == null) {
      root = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    }
    return root;
  }

  /**
   * GETs path as root and asserts the status and a text that the answer holds.
   */
  public static String assertPage(String path, int status, String text) throws Exception {
    RunningProgram.Client c = root();
    String body = c.get(path);
    String shown = path + " answered " + c.status + ": " + body.substring(0, Math.min(body.length(), 1500));
    Assert.assertEquals(shown, status, c.status);
    Assert.assertTrue(shown, body.contains(text));
    return body;
  }

  public static void assertRedirect(String path, String target) throws Exception {
    RunningProgram.Client c = root();
    c.get(path);
    Assert.assertEquals(path, 302, c.status);
    Assert.assertTrue(c.location, c.location.endsWith(target));
  }

  /**
   * Opens path as root and posts one event of that page's window to /_events, with the form's
   * fields (name=value&...); returns the script answered.
   */
  public static String postEvent(String path, String event, String fields) throws Exception {
    return postEvent(root(), path, event, fields);
  }

  public static String postEvent(RunningProgram.Client c, String path, String event, String fields) throws Exception {
    String html = c.get(path);
    String window = html.replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
    String answer = c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=" + URLEncoder.encode(event, "UTF-8") + "&window_id=" + window + "&" + fields);
    Assert.assertEquals(answer, 200, c.status);
    return answer;
  }
}
