/*
 * Drives the issue pages of the running program over HTTP the way their script does. Each test
 * fetches a page, finds an element's tp attribute in its HTML, and posts that value with an event
 * name and form fields to /_events. It then checks the answer or the redrawn page. open fills the
 * shared html and window fields and post reads both, so every post must follow an open of the page
 * that holds the marked element. Tests that change the store directly do so inside
 * InProgram.inSession and undo the change in a finally block, so later tests still see the
 * prepared issues.
 */
package jetbrains.charisma.smartui;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import org.junit.Assert;
import org.junit.Test;

/** Issue work done through the widgets' events. */
public class IssueWorkTest {
  /**
   * The last page fetched by open, or the unescaped edit form in editSummary. post searches it for
   * the marked tag, and tests pull ids out of it with regexes.
   */
  private String html;
  /**
   * The windowId read from the last opened page; post sends it as window_id. If the page has no
   * windowId, replaceFirst finds no match and leaves the whole page here.
   */
  private String window;

  @Test
  public void addComment() throws Exception {
    // The answer is script text; the test counts any _InternalErrorThrow in it as a failed event.
    String answer = Pages.postEvent("/CommentWidget/DEMO-1", "CommentsLayout.C.ac:methodCall_save", "__param__text=Added+through+the+widget");
    Assert.assertFalse(answer, answer.contains("_InternalErrorThrow"));
    Pages.assertPage("/CommentWidget/DEMO-1", 200, "Added through the widget");
  }

  /** A macro left open stays text, and the blocks after it are still drawn. */
  @Test
  public void commentKeepsBlocksAfterUnclosedMacro() throws Exception {
    // URLEncoder turns the newline and braces into form escapes, so the whole wiki text arrives as
    // one __param__text value.
    Pages.postEvent("/CommentWidget/DEMO-1", "CommentsLayout.C.ac:methodCall_save", "__param__text=" + URLEncoder.encode("{code} left open\n{quote}Quoted after it{quote}", "UTF-8"));
    // The quote block must still be drawn as a blockquote even though the {code} before it is
    // never closed.
    Pages.assertPage("/Issue/DEMO-1", 200, "<blockquote class=\"wiki quote\">Quoted after it</blockquote>");
  }

  @Test
  public void commentCodeTitleKeepsItsSpaces() throws Exception {
    // The space in the title is sent as "+", and the page must show "Two words" whole as the code
    // title.
    Pages.postEvent("/CommentWidget/DEMO-1", "CommentsLayout.C.ac:methodCall_save", "__param__text=" + URLEncoder.encode("{code:title=Two words}int x = 1;{code}", "UTF-8"));
    Pages.assertPage("/Issue/DEMO-1", 200, "<div class=\"wiki code-title\">Two words</div>");
  }

  @Test
  public void newIssueStopsAtIssueLimit() throws Exception {
    // The answer is script, so the apostrophe arrives escaped as \' and the Java literal needs
    // "Can\\'t".
    String answer = Pages.postEvent("/Issues/DEMO?q=first", "SmartUI.I.ui:methodCall_newIssueLinkClick", "");
    Assert.assertTrue(answer, answer.contains("Can\\'t create issue due to license restrictions: issues limit exceeded."));
  }

  @Test
  public void savingAnEmptySearchIsRefused() throws Exception {
    // The search link is clicked on a list opened with q=first, and the refusal text must come
    // back in the answer.
    String answer = Pages.postEvent("/Issues/DEMO?q=first", "SmartUI.I.sp.sl.saveSearchLink:click", "");
    Assert.assertTrue(answer, answer.contains("Can\\'t save empty search."));
  }

  // ---- the issue page, its events posted as its script posts them ----

  @Test
  public void commentOnIssuePage() throws Exception {
    // open loads the page that post needs; the marker ends in .addComment plus a quote, so it
    // matches the tag whose attribute value ends that way.
    open(Pages.root(), "/Issue/DEMO-1");
    post(Pages.root(), ".addComment\"", ":methodCall_save", "__param__text=Said+on+the+issue+page");
    Pages.assertPage("/Issue/DEMO-1", 200, "Said on the issue page");
  }

  /** A comment that the licence refuses for its group keeps the group in the form: All Users then posts it. */
  @Test
  public void commentRefusedForItsGroupIsPostedForAllUsers() throws Exception {
    RunningProgram.Client c = Pages.root();
    // The PUT makes the group "Refused readers" (%20 is the space), and the POST then puts root
    // into it.
    c.request("PUT", "/rest/admin/group/Refused%20readers?description=r", null, null);
    c.request("POST", "/rest/admin/user/root/group/Refused%20readers", null, null);
    open(c, "/Issue/DEMO-1");
    // Loading the group choices gives text/id pairs; the regex keeps only the id paired with
    // "Refused readers". If that text is absent, the whole answer is kept and the later checks
    // fail.
    String group = post(c, ".cs.permittedGroup\"", ".permittedGroup:Load", "prefix=&skip=0").replaceFirst("(?s).*text: \"Refused readers\", id: \"([^\"]+)\".*", "$1");
    // The field name is the cn ending in .cs.permittedGroup; with "=" appended it can carry the
    // group id, or nothing to clear the group.
    String field = html.replaceFirst("(?s).*cn=\"([^\"]+\\.cs\\.permittedGroup)\".*", "$1") + "=";
    post(c, ".cs.permittedGroup\"", ".permittedGroup:change", field + group);
    String answer = post(c, ".addComment\"", ":methodCall_save", "__param__text=Only+for+refused+readers");
    // The refusal must name both the licence restriction and the refused group.
    Assert.assertTrue(answer, answer.contains("license restrictions") && answer.contains("Refused readers"));
    // Posting the field with an empty value clears the chosen group before the second save.
    post(c, ".cs.permittedGroup\"", ".permittedGroup:change", field);
    answer = post(c, ".addComment\"", ":methodCall_save", "__param__text=Then+for+all+users");
    Assert.assertFalse(answer, answer.contains("license restrictions"));
    // REST lists the stored comments; only the second one may be there.
    String comments = c.get("/rest/issue/DEMO-1/comment");
    Assert.assertTrue(comments, comments.contains("Then for all users") && !comments.contains("Only for refused readers"));
  }

  @Test
  public void tagThroughCommandDialogAndUntag() throws Exception {
    open(Pages.root(), "/Issue/DEMO-1");
    // The command dialog needs the internal issueId from the page script, not the DEMO-1 key.
    String issue = html.replaceFirst("(?s).*issueId: \"([^\"]+)\".*", "$1");
    // The command "tag dialogtag" is applied with an empty comment.
    post(Pages.root(), "class=\"commandDialog\"", ":methodCall_apply", "__param__command=tag+dialogtag&__param__comment=&__param__issue=" + issue);
    // The post answer is script, so the page is opened again to see the tag and to get the untag
    // element into html.
    open(Pages.root(), "/Issue/DEMO-1");
    Assert.assertTrue(html.contains("title=\"dialogtag\""));
    // The untag element's p0 holds the tag's id, which is sent back as p0 with the click.
    String tag = html.replaceFirst("(?s).*cn=\"[^\"]*\\.untag\" p0=\"([^\"]+)\".*", "$1");
    post(Pages.root(), ".untag\"", ".untag:click", "p0=" + tag);
    // A plain GET is enough here, because html is not needed after this check.
    Assert.assertFalse(Pages.root().get("/Issue/DEMO-1").contains("title=\"dialogtag\""));
  }

  @Test
  public void linkThroughCommandDialog() throws Exception {
    // the link types are made after the keyword index at the first start: their commands still parse
    open(Pages.root(), "/Issue/DEMO-1");
    String issue = html.replaceFirst("(?s).*issueId: \"([^\"]+)\".*", "$1");
    // An "Unknown command" answer would mean the link type's words were not parsed.
    String answer = post(Pages.root(), "class=\"commandDialog\"", ":methodCall_apply", "__param__command=relates+to+DEMO-2&__param__comment=&__param__issue=" + issue);
    Assert.assertFalse(answer, answer.contains("Unknown command"));
    Assert.assertTrue(Pages.root().get("/rest/issue/DEMO-1/link").contains("DEMO-2"));
    // The reverse command removes the link, so DEMO-1 ends with no link to DEMO-2.
    post(Pages.root(), "class=\"commandDialog\"", ":methodCall_apply", "__param__command=remove+relates+to+DEMO-2&__param__comment=&__param__issue=" + issue);
    Assert.assertFalse(Pages.root().get("/rest/issue/DEMO-1/link").contains("DEMO-2"));
  }

  @Test
  public void starAndVote() throws Exception {
    open(Pages.root(), "/Issue/DEMO-1");
    // Each .watch click toggles the star: the first click sets it, the reopened page shows it
    // active, and the second click clears it.
    post(Pages.root(), ".watch\"", ".watch:click", "");
    open(Pages.root(), "/Issue/DEMO-1");
    Assert.assertTrue(html.contains("class=\"ico star active\""));
    post(Pages.root(), ".watch\"", ".watch:click", "");
    // The vote is refused because root reported DEMO-1, and the refusal comes back in the answer.
    String answer = post(Pages.root(), ".vote\"", ".vote:click", "");
    Assert.assertTrue(answer, answer.contains("You can\\'t vote for an issue which you reported."));
  }

  @Test
  public void attachFileAndDownloadIt() throws Exception {
    RunningProgram.Client c = Pages.root();
    open(c, "/Issue/DEMO-1");
    String issue = html.replaceFirst("(?s).*issueId: \"([^\"]+)\".*", "$1");
    // The UPLOAD_FILE action is posted first. The file input's name is then read from the page
    // opened before, not from this answer.
    post(c, "fileItem\" p0=\"UPLOAD_FILE\"", ":methodCall_addFileActionCall", "__param__i=" + issue + "&__param__action=UPLOAD_FILE");
    String input = html.replaceFirst("(?s).*<input type=\"file\" name=\"([^\"]+)\".*", "$1");
    // Each part has its name, optional extra header text, a blank line and its value; B is the
    // boundary.
    String part = "--B\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
    // The body has three parts: event_ set to the input name plus ":change", window_id, and the
    // file note.txt with the text "Attached text". It closes with "--B--".
    String body = String.format(part, "event_", "", input + ":change") + String.format(part, "window_id", "", window) + String.format(part, input, "; filename=\"note.txt\"\r\nContent-Type: text/plain", "Attached text") + "--B--\r\n";
    String answer = c.request("POST", "/_events", "multipart/form-data; boundary=B", body);
    Assert.assertFalse(answer, answer.contains("_InternalErrorThrow"));
    // The lazy .*? takes the first href holding /_persistent/note.txt and keeps its path from
    // /_persistent on.
    String link = c.get("/Issue/DEMO-1").replaceFirst("(?s).*?href=\"[^\"]*(/_persistent/note.txt[^\"]*)\".*", "$1");
    // Downloading that path must give back exactly the uploaded text.
    Assert.assertEquals("Attached text", c.get(link));
  }

  @Test
  public void editSummaryInPlace() throws Exception {
    editSummary("Summary+edited+in+place");
    Pages.assertPage("/Issue/DEMO-2", 200, "Summary edited in place");
    // Puts back the summary the other tests expect for DEMO-2.
    editSummary("The+second+issue");
  }

  /**
   * The summary must already be form-encoded (spaces as "+"), because it goes into the fields as
   * it is.
   */
  private void editSummary(String summary) throws Exception {
    open(Pages.root(), "/Issue/DEMO-2");
    html = post(Pages.root(), ".editIssueLink\"", ".editIssueLink:click", "").replace("\\\"", "\"").replace("\\u003C", "<").replace("\\u003E", ">");
    // Each replaceFirst reduces the whole form to one captured field name. The result is, for
    // example, "x.summary=Summary+edited+in+place&y.description=Seen+in+the+issue+list.", so the
    // description is also set to fixed text.
    String fields = html.replaceFirst("(?s).*name=\"([^\"]+\\.summary)\".*", "$1=" + summary + "&") + html.replaceFirst("(?s).*name=\"([^\"]+\\.description)\".*", "$1=Seen+in+the+issue+list.");
    post(Pages.root(), ".submitButton\"", ".submitButton:click", fields);
  }

  @Test
  public void logOutFromHeader() throws Exception {
    // A separate logged-in client is used here, so the logout acts on this client's own session.
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    open(c, "/Issue/DEMO-1");
    String answer = post(c, ".logoutLink\"", ":methodCall_goToLoginScreen", "__param__location=%2FIssue%2FDEMO-1");
    // The answer is exactly a script redirect to /Login.
    Assert.assertEquals("window.location.href = \"/Login\";\n", answer);
    c.get("/Issue/DEMO-1");
    // After the logout, the issue page answers with the 302 redirect.
    Assert.assertEquals(302, c.status);
  }

  /** A multi-value field's editor holds the ids of all its values, so that a further choice keeps them. */
  @Test
  public void multiValueFieldEditorHoldsItsValues() throws Exception {
    RunningProgram.Client c = Pages.root();
    // Two versions, 3.0 and 3.1, are added to the project's version bundle.
    c.request("PUT", "/rest/admin/customfield/versionBundle/Demo%20project%20Versions/3.0", null, null);
    c.request("PUT", "/rest/admin/customfield/versionBundle/Demo%20project%20Versions/3.1", null, null);
    // the versions' keywords are added when the store tells its listeners, in turn, after the PUTs
    for (int i = 0; i < 50 && !c.get("/prefixtreestatistics/export").contains("CUSTOM_VERSION,\"3.1\""); i++) {
      Thread.sleep(100);
    }
    // One command sets both fix versions.
    c.request("POST", "/rest/issue/DEMO-2/execute?command=Fix+versions+3.0+Fix+versions+3.1", null, null);
    open(c, "/Issue/DEMO-2");
    // The editor's _valueId must hold two ids of the form digits-digits joined by a comma, for
    // example "1-2,1-3".
    Assert.assertTrue(html, html.matches("(?s).*title=\"Fix versions: 3.0, 3.1\".*_valueId=\"\\d+-\\d+,\\d+-\\d+\".*"));
  }

  /** The links panel's × removes the link, and the redrawn panel no longer shows it. */
  @Test
  public void removeLinkInLinksPanel() throws Exception {
    // The link is made through REST with an empty form body.
    Pages.root().request("POST", "/rest/issue/DEMO-1/execute?command=relates+to+DEMO-2", "application/x-www-form-urlencoded", "");
    open(Pages.root(), "/Issue/DEMO-1");
    // The lazy .*? takes the tp of the first delete element, which is the link that gets removed.
    String link = html.replaceFirst("(?s).*?\\.lp\\.ol\\.delete\" tp=\"([^\"]+)\".*", "$1");
    String answer = post(Pages.root(), ".lp.ol.delete\"", ".delete:click", "");
    // The answer must redraw linksPanel. The removed link's tp must no longer appear followed by
    // the escaped quote used in script text.
    Assert.assertTrue(answer, answer.contains("linksPanel") && !answer.contains(link + "\\\""));
  }

  /** The links panel lists an issue's meta issue and its subtasks. */
  @Test
  public void linksPanelShowsMetaIssueAndSubtasks() throws Exception {
    // Joins the two issues through the subtasks/metaIssue association in one session. The checks
    // expect DEMO-1 to show subtasks and DEMO-2 a meta issue.
    InProgram.inSession(() -> { UndirectedAssociationSemantics.setManyToOne(InProgram.issue(1), "subtasks", "metaIssue", InProgram.issue(2)); return null; });
    try {
      Pages.assertPage("/Issue/DEMO-1", 200, "Subtasks:");
      Pages.assertPage("/Issue/DEMO-2", 200, "Meta Issue:");
    } finally {
      // The association is removed even if a check fails, so other tests see unlinked issues.
      InProgram.inSession(() -> { UndirectedAssociationSemantics.removeOneToMany(InProgram.issue(1), "subtasks", "metaIssue", InProgram.issue(2)); return null; });
    }
  }

  /** Root starred DEMO-1 (its notifications off) and watches DEMO-2, a duplicate of it, through a tag: one watcher. */
  @Test
  public void starOwnerWatchingADuplicateIsOneWatcher() throws Exception {
    watchDuplicateOfStarred(true);
    try {
      Pages.assertPage("/Issue/DEMO-1", 200, "Watchers <span class=\"light\">(1)");
    } finally {
      // Undoes every change made by the setup, even if the check fails.
      watchDuplicateOfStarred(false);
    }
  }

  /**
   * With on true, the Star rule's mask is 0, both issues share duplicateCluster 1, DEMO-1 gets
   * Star and DEMO-2 gets the watched tag. With on false, the Star rule gets the tags mask back,
   * the cluster is 0 and both tags are removed. The other tag's rule keeps the tags mask in both
   * cases.
   */
  private static void watchDuplicateOfStarred(final boolean on) throws Exception {
    InProgram.inSession(() -> {
      Entity root = InProgram.users().getRoot();
      Entity star = IssueTagImpl.getTag(root, "Star", true);
      Entity tag = IssueTagImpl.getTag(root, "Duplicates watched", true);
      PrimitiveAssociationSemantics.set(WatchRuleImpl.getOrCreate(root, star), "mask", on ? 0 : RuleType.getTagsRuleMask(), Integer.class);
      PrimitiveAssociationSemantics.set(WatchRuleImpl.getOrCreate(root, tag), "mask", RuleType.getTagsRuleMask(), Integer.class);
      for (long n = 1; n <= 2; n++) {
        // The same value on both issues puts them in one duplicate cluster; 0 takes them out
        // again.
        PrimitiveAssociationSemantics.set(InProgram.issue(n), "duplicateCluster", on ? 1L : 0L, Long.class);
      }
      if (on) {
        IssueTagImpl.addTag(InProgram.issue(1), star);
        IssueTagImpl.addTag(InProgram.issue(2), tag);
      } else {
        IssueTagImpl.removeTag(InProgram.issue(1), star);
        IssueTagImpl.removeTag(InProgram.issue(2), tag);
      }
      return null;
    });
  }

  private void open(RunningProgram.Client c, String path) throws Exception {
    html = c.get(path);
    // If no windowId is found, replaceFirst leaves the whole page in window.
    window = html.replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
  }

  /**
   * Posts an event of the open window: the tp of the first tag in html holding marker, then
   * event (":methodCall_x" or ".widget:type").
   */
  private String post(RunningProgram.Client c, String marker, String event, String fields) throws Exception {
    // Finds the first whole tag, from < to >, that contains the marker literally; Pattern.quote
    // stops characters such as "." from acting as regex syntax.
    Matcher m = Pattern.compile("<[^>]*" + Pattern.quote(marker) + "[^>]*>").matcher(html);
    Assert.assertTrue(marker, m.find());
    // The greedy .* keeps the last tp in that tag. For example, tp "w1" with ".watch:click" gives
    // "w1.watch:click".
    event = m.group().replaceFirst(".* tp=\"([^\"]+)\".*", "$1") + event;
    // Only the event name is encoded here; fields are appended as they are, so callers must pass
    // them already form-encoded.
    String answer = c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=" + URLEncoder.encode(event, "UTF-8") + "&window_id=" + window + "&" + fields);
    // A status other than 200 fails the test and shows the answer as the message.
    Assert.assertEquals(answer, 200, c.status);
    Assert.assertFalse(answer, answer.contains("_InternalErrorThrow"));
    return answer;
  }
}
