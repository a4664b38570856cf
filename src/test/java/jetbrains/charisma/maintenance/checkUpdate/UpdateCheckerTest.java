/*
 * Starts an UpdateServerStandIn on a free port with one release channel and points the program's
 * update checker at it. It runs a check, waits for the result, then restores the original update
 * address and stops the server. The checker is fetched inside an InProgram session and used
 * outside it.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.maintenance.checkUpdate.standin.UpdateServerStandIn;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.junit.Assert;
import org.junit.Test;

/** The update check asks the update server stand-in and shows the newer build it names. */
public class UpdateCheckerTest {
  @Test
  public void newerBuildIsShown() throws Exception {
    UpdateServerStandIn server = new UpdateServerStandIn(0);
    // Besides the build and version, the channel carries a message and a download address, which
    // the result must return unchanged.
    server.addChannel("IT", "release", "2600", "4.0", "01-12-2026", "Version 4.0 is out", "http://localhost/download/4.0");
    server.start();
    UpdateChecker checker = InProgram.inSession(new InProgram.Work<UpdateChecker>() {
      public UpdateChecker run() {
        return (UpdateChecker) ServiceLocator.getBean("updateChecker");
      }
    });
    // The current address is kept so that the finally block can put it back.
    String url = checker.getUpdateRest().getUpdateUrl();
    checker.getUpdateRest().setUpdateUrl(server.getUrl());
    try {
      // Clearing the last result first lets the loop below tell a fresh answer from an old one.
      checker.setRecentResult(null);
      checker.checkForUpdate();
      // Waits up to 20 seconds in 100 ms steps. If no result arrives, assertNotNull fails.
      long end = System.currentTimeMillis() + 20000;
      while (checker.getRecentResult() == null && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      UpdateCheckResult result = checker.getRecentResult();
      Assert.assertNotNull(result);
      Assert.assertTrue(result.getMessage(), result.getSuccess() && result.getUpdateAvailable());
      Assert.assertEquals("Version 4.0 is out", result.getMessage());
      Assert.assertEquals("http://localhost/download/4.0", result.getDownloadUrl());
      // Exactly one request reached the server, so the check asked only once.
      Assert.assertEquals(1, server.getRequests().size());
      // shown to admins in the admin pages' message
      Pages.assertPage("/Users", 200, "Version 4.0 is out");
    } finally {
      // Restoring the address in finally keeps later checks in the run away from this test's
      // server, even after a failed assertion.
      checker.getUpdateRest().setUpdateUrl(url);
      server.stop();
    }
  }
}
