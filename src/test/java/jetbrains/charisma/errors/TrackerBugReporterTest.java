/*
 * Reads the reporter's BASE_URL by reflection and starts a local tracker server on that URL's
 * port. The server uses the reporter's own LOGIN and PASSWORD. It then posts an exception through
 * TrackerBugReporter inside a program session. The test checks the tracker's first recorded issue:
 * it is in project JT, its summary contains the exception message, and the returned status message
 * names the issue id.
 */
package jetbrains.charisma.errors;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import jetbrains.charisma.errors.standin.BugTrackerStandIn;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/** "Report" posts the exception to the bug tracker stand-in named by tracker.report.url. */
public class TrackerBugReporterTest {
  @Test
  public void reportReachesTheTracker() throws Exception {
    // the reporter reads tracker.report.url once, when its class loads: RunningProgram sets it first
    RunningProgram.get();
    // BASE_URL is a private static field, so it is read with setAccessible and get(null).
    Field base = TrackerBugReporter.class.getDeclaredField("BASE_URL");
    base.setAccessible(true);
    URL url = new URL((String) base.get(null));
    // Assume skips the test rather than failing it when the host isn't localhost, since no local
    // server could answer then.
    Assume.assumeTrue("reporter loaded before the setting: " + url, "localhost".equals(url.getHost()));
    final BugTrackerStandIn tracker = new BugTrackerStandIn(url.getPort(), TrackerBugReporter.LOGIN, TrackerBugReporter.PASSWORD);
    tracker.start();
    try {
      TrackerBugReporter.ReportStatus status = InProgram.inSession(new InProgram.Work<TrackerBugReporter.ReportStatus>() {
        public TrackerBugReporter.ReportStatus run() {
          return TrackerBugReporter.get().postException(new IllegalStateException("Broken on purpose"), "query=1");
        }
      });
      Assert.assertTrue(status.getMessage(), status.isSucceed());
      // get(0) takes the first issue the server recorded from the post.
      Map<String, String> issue = tracker.getIssues().get(0);
      Assert.assertEquals("JT", issue.get("project"));
      Assert.assertTrue(issue.get("summary"), issue.get("summary").contains("Broken on purpose"));
      Assert.assertTrue(status.getMessage(), status.getMessage().contains(issue.get("id")));
    } finally {
      // Stopping in finally keeps the server from outliving a failed assertion.
      tracker.stop();
    }
  }
}
