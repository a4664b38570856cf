/*
 * Fetches RSS feeds and other answers that are not pages through the Pages helpers, checking the
 * status and text or the redirect target.
 */
package jetbrains.charisma.rss;

import jetbrains.charisma.main.Pages;
import org.junit.Test;

/** Feeds and other non-page answers. */
public class FeedsTest {
  @Test
  public void issuesFeed() throws Exception {
    Pages.assertPage("/_rss/Issues?p=DEMO&q=", 200, "DEMO-1: The first issue");
  }

  @Test
  public void commentsFeeds() throws Exception {
    Pages.assertPage("/_rss/Comments?p=DEMO", 200, "A comment on the first issue.");
    Pages.assertPage("/_rss/IssueComments?issueId=DEMO-1", 200, "Comments to DEMO-1");
    // An issue that does not exist still gets a feed with status 200, carrying only its
    // description.
    Pages.assertPage("/_rss/IssueComments?issueId=DEMO-99", 200, "<description>Comments to DEMO-99</description>");
  }

  @Test
  public void legacyFeedRedirects() throws Exception {
    // The legacy feed path redirects to the current Issues feed.
    Pages.assertRedirect("/CharismaRss/issues", "/_rss/Issues");
  }

  @Test
  public void openSearchDescription() throws Exception {
    // The OpenSearch description holds the issue search URL with the {searchTerms} placeholder.
    Pages.assertPage("/OpenSearch", 200, "/Issues?q={searchTerms}\"");
  }
}
