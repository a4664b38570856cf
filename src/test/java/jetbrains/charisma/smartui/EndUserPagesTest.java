package jetbrains.charisma.smartui;

import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** Area 1: the end-user issue pages, signed in as root. */
public class EndUserPagesTest {
  @Test
  public void dashboard() throws Exception {
    Pages.assertPage("/Dashboard/DEMO", 200, "Saved Searches");
    Pages.assertRedirect("/Welcome/DEMO", "/Dashboard/DEMO");
  }

  @Test
  public void issueListWithQuery() throws Exception {
    Pages.assertPage("/Issues/DEMO?q=first", 200, "Found one issue.");
  }

  @Test
  public void mobileIssue() throws Exception {
    Pages.assertPage("/IssueMobile/DEMO-1", 200, "<title>The first issue : DEMO-1</title>");
  }

  @Test
  public void unknownIssueIsNotFound() throws Exception {
    Pages.assertPage("/Issue/DEMO-99", 404, "Issue [ DEMO-99 ] was not found or has been removed");
  }

  @Test
  public void lightIssueList() throws Exception {
    Pages.assertPage("/Light", 200, "The second issue");
  }

  @Test
  public void printIssueListRedirects() throws Exception {
    Pages.assertRedirect("/PrintIssueList/DEMO?query=x", "/PrintIssues/DEMO?q=x");
  }

  @Test
  public void releaseNotes() throws Exception {
    Pages.assertPage("/ReleaseNotes/DEMO?q=", 200, "Click To Add a Title");
    Pages.assertPage("/_ReleaseNotes/DEMO?q=", 200, "Click To Add a Title");
  }

  @Test
  public void bookmarkletStopsAtIssueLimit() throws Exception {
    Pages.assertPage("/Bookmarklet/DEMO", 500, "Can't create issue due to license restrictions: issues limit exceeded.");
  }

  @Test
  public void screenshotPluginInstallFrame() throws Exception {
    Pages.assertPage("/JavaPluginFrameInstall", 200, "Install Java");
  }

  @Test
  public void commentWidget() throws Exception {
    Pages.assertPage("/CommentWidget/DEMO-1", 200, "A comment on the first issue.");
  }

  @Test
  public void fullIssue() throws Exception {
    Pages.assertPage("/Issue/DEMO-1", 200, "A comment on the first issue.");
  }

  @Test
  public void printIssues() throws Exception {
    Pages.assertPage("/PrintIssues/DEMO?q=first", 200, "The first issue");
  }

  @Test
  public void csvExport() throws Exception {
    Pages.assertPage("/export/exportCsvQuery?projectKey=DEMO&query=first", 200, "The first issue");
  }

  /**
   * The issue page's print button redirects to PrintIssue with the issue's id form that the
   * mobile sub-pages take too.
   */
  @Test
  public void printIssueAndMobileSubPages() throws Exception {
    String page = Pages.assertPage("/Issue/DEMO-1", 200, "printIssue");
    String answer = Pages.postEvent("/Issue/DEMO-1", page.replaceFirst("(?s).*?([\\w.]+\\.printIssue)\\b.*", "$1") + ":click", "");
    String issue = answer.replaceFirst("(?s).*PrintIssue\\?issue=([^\"'&\\\\]+).*", "$1");
    Assert.assertTrue(answer, issue.length() < 40);
    Pages.assertPage("/PrintIssue?issue=" + issue, 200, "The first issue");
    Pages.assertPage("/MobileLinks?issue=" + issue, 200, "The first issue");
    Pages.assertPage("/DescriptionMobile?issue=" + issue, 200, "Seen on the start page.");
  }
}
