/*
 * Checks the error pages through Pages.assertPage, which takes a path, the expected HTTP status
 * and a fragment the answer must contain. Error pages opened by name answer 200. An unknown path
 * answers 404 with the same not-found text, and a bad page parameter answers 400. The event test
 * chains three requests: the failing event's answer redirects to the internal error page, the
 * first fetch of that page shows the exception with 500, and the second fetch of the same path
 * answers 404.
 */
package jetbrains.charisma.errors;

import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** The error pages (the internal error page is in PageEventUrlTest). */
public class ErrorPagesTest {
  @Test
  public void accessDenied() throws Exception {
    Pages.assertPage("/AccessDenied", 200, "You have no access rights to view this page!");
  }

  @Test
  public void badRequest() throws Exception {
    // The body carries the apostrophe HTML-escaped as &#39;, so the fragment must match that
    // escaped form.
    Pages.assertPage("/BadRequest", 200, "Can&#39;t access malformed URL.");
  }

  @Test
  public void notFound() throws Exception {
    Pages.assertPage("/NotFound", 200, "This page was not found!");
  }

  @Test
  public void unauthorized() throws Exception {
    Pages.assertPage("/Unauthorized", 200, "You should authorize before accessing this page!");
  }

  @Test
  public void unsupportedBrowser() throws Exception {
    Pages.assertPage("/UnsupportedBrowser", 200, "You are using an unsupported browser");
    // the browsers' links lead off this server
    Pages.assertPage("/UnsupportedBrowser", 200, "<a href=\"http://www.mozilla.com/firefox/\">Firefox</a> <a href=\"http://www.google.com/chrome\">Chrome</a>");
  }

  @Test
  public void unknownPage() throws Exception {
    // Same text as /NotFound, but an unknown path gives 404, not 200.
    Pages.assertPage("/NoSuchPage", 404, "This page was not found!");
  }

  @Test
  public void maintenanceOpenedDirectly() throws Exception {
    Pages.assertPage("/MaintenanceInProgress", 200, "<h1>Issue Tracker: maintenance</h1>");
  }

  @Test
  public void faultOfAnEventShowsOnTheExceptionPage() throws Exception {
    // the issue tabs' event without its "index" fails in the handler
    String answer = Pages.postEvent("/Issue/DEMO-1", "SmartUI.I.ic.it.issueTabs:tabactivate", "");
    // The answer is also the assertion message, so a failure prints the whole response.
    Assert.assertTrue(answer, answer.contains("window.location.href = \"/_InternalErrorThrow\""));
    Pages.assertPage("/_InternalErrorThrow", 500, "java.lang.NullPointerException");
    // Must follow the 500 fetch: once the page has been shown, the same path answers 404.
    Pages.assertPage("/_InternalErrorThrow", 404, "This page was not found!");
  }

  @Test
  public void malformedPageParameterIsABadRequest() throws Exception {
    // reporter=true on /Users is refused with 400 and the bad-request text.
    Pages.assertPage("/Users?reporter=true", 400, "Can&#39;t access malformed URL.");
  }
}
