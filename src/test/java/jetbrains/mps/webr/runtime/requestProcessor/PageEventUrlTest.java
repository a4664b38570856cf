/*
 * Exercises the page framework end to end against the running program. One test fetches an error
 * page and checks its surrounding layout. One posts an event and checks the script its handler
 * answers with. One builds a page URL in a session and requests it back. The tests share no state;
 * each goes through Pages or a RunningProgram client.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.net.URL;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import org.junit.Assert;
import org.junit.Test;
import webr.framework.url.UrlUtil;

/** The page framework in the running program: a page renders, an event runs, a URL maps back. */
public class PageEventUrlTest {
  @Test
  public void errorPageRendersInItsLayout() throws Exception {
    String html = Pages.assertPage("/Exception", 200, "Oops! Something went wrong");
    Assert.assertTrue(html.startsWith("<!DOCTYPE html>"));
    Assert.assertTrue(html.contains("<title>Issue Tracker internal error</title>"));
  }

  @Test
  public void eventReachesItsHandler() throws Exception {
    // Posted from the page it belongs to, the event's answer is a script that redirects the
    // browser to the issue list.
    String answer = Pages.postEvent("/Exception", "Error.E:methodCall_backToList", "");
    Assert.assertTrue(answer, answer.contains("window.location.href = \"/Issues\""));
    RunningProgram.Client c = Pages.root();
    // The same event is posted raw with window_id "gone", and the expected answer is a page reload
    // instead of the redirect.
    answer = c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=Error.E%3AmethodCall_backToList&window_id=gone");
    Assert.assertTrue(answer, answer.contains("window.location.reload()"));
  }

  @Test
  public void builtUrlMapsBackToPageAndParameters() throws Exception {
    String url = InProgram.inSession(new InProgram.Work<String>() {
      public String run() {
        // "projectKey" names the parameter that goes into the path, so DEMO becomes a path segment
        // and title stays in the query, which the prefix check below relies on.
        return UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey", QueryParameter.newQueryParameter("projectKey", "DEMO"), QueryParameter.newQueryParameter("title", "Notes & <more>"));
      }
    });
    // The built URL may be absolute; getFile keeps the path and query so the client can request it
    // against its own base.
    String path = url.startsWith("http") ? new URL(url).getFile() : url;
    Assert.assertTrue(path, path.startsWith("/ReleaseNotes/DEMO?"));
    // The title must come back HTML-escaped on the page, showing that "&", "<" and ">" survived
    // being encoded into the URL and decoded again.
    Pages.assertPage(path, 200, "Notes &amp; &lt;more&gt;");
  }
}
