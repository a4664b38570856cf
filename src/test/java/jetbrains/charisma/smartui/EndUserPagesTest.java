package jetbrains.charisma.smartui;

import jetbrains.charisma.main.Pages;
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
}
