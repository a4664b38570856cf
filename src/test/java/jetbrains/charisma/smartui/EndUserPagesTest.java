/*
 * Checks end-user, mobile, dashboard, report and widget pages and their events while signed in as
 * root. Page checks go through Pages.assertPage and assertRedirect. Event tests first call open,
 * which loads a page and keeps its window id in the instance field window, and then post events to
 * that window, so open must come before post in a test. post fails the test on any answer holding
 * _InternalErrorThrow. Work the server finishes later is polled with sleeps, and the one test that
 * changes an issue's type restores it in a finally block.
 */
package jetbrains.charisma.smartui;

import java.net.URLEncoder;

import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** The end-user pages and their widgets' events (the issue page's own are in IssueWorkTest), signed in as root. */
public class EndUserPagesTest {
  @Test
  public void dashboard() throws Exception {
    Pages.assertPage("/Dashboard/DEMO", 200, "Saved Searches");
    // The Welcome page redirects to the project's dashboard.
    Pages.assertRedirect("/Welcome/DEMO", "/Dashboard/DEMO");
  }

  @Test
  public void issueListWithQuery() throws Exception {
    Pages.assertPage("/Issues/DEMO?q=first", 200, "Found one issue.");
    // the layout's footer sees the page root: the list's feed link
    Pages.assertPage("/Issues/DEMO?q=first", 200, "_rss/Issues?p=DEMO");
  }

  @Test
  public void mobileIssue() throws Exception {
    Pages.assertPage("/IssueMobile/DEMO-1", 200, "<title>The first issue : DEMO-1</title>");
  }

  @Test
  public void unknownIssueIsNotFound() throws Exception {
    Pages.assertPage("/Issue/DEMO-99", 404, "was not found");
  }

  @Test
  public void lightIssueList() throws Exception {
    Pages.assertPage("/Light", 200, "The second issue");
  }

  @Test
  public void printIssueListRedirects() throws Exception {
    // The old print URL's query parameter is passed on as q.
    Pages.assertRedirect("/PrintIssueList/DEMO?query=x", "/PrintIssues/DEMO?q=x");
  }

  @Test
  public void releaseNotes() throws Exception {
    Pages.assertPage("/ReleaseNotes/DEMO?q=", 200, "Click To Add a Title");
    // The underscore-prefixed path serves the same page.
    Pages.assertPage("/_ReleaseNotes/DEMO?q=", 200, "Click To Add a Title");
  }

  @Test
  public void bookmarkletStopsAtIssueLimit() throws Exception {
    // The issue limit is reached, so the bookmarklet page answers 500.
    Pages.assertPage("/Bookmarklet/DEMO", 500, "create issue due to license restrictions: issues limit exceeded.");
  }

  @Test
  public void screenshotPluginInstallFrame() throws Exception {
    Pages.assertPage("/JavaPluginFrameInstall", 200, "Install Java");
  }

  /** The screenshot dialog's loader script is served where the dialog asks for it, and Cancel hides the dialog. */
  @Test
  public void screenshotDialog() throws Exception {
    // open also sets the window for the posts below; the issue's id is the p0 of the first
    // attachmentsPanel link.
    String issue = open("/Issue/DEMO-1").replaceFirst("(?s).*?attachmentsPanel\" p0=\"([^\"]+)\".*", "$1");
    String answer = post("SmartUI.I.ic.icr.tb.c:methodCall_addFileActionCall", "__param__i=" + issue + "&__param__action=TAKE_SCREENSHOT");
    // The answer holds a script string in which getScript's argument is quoted with
    // backslash-quote; the pattern takes the text up to the next backslash, which is the script's
    // path, and that path must serve deployJava.
    Pages.assertPage(answer.replaceFirst("(?s).*getScript\\(\\\\\"([^\\\\]+)\\\\\".*", "$1"), 200, "deployJava");
    // Cancel's answer hides the screenshot dialog by making it invisible.
    Assert.assertTrue(post("SmartUI.I.as.cancelLoading:click", "").contains(".addScreenshotDialog\", []).setVisible(false)"));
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
    // The print button's full dotted widget name is the first word path on the page that ends in
    // .printIssue, and a click on it is posted as an event.
    String answer = Pages.postEvent("/Issue/DEMO-1", page.replaceFirst("(?s).*?([\\w.]+\\.printIssue)\\b.*", "$1") + ":click", "");
    String issue = answer.replaceFirst("(?s).*PrintIssue\\?issue=([^\"'&\\\\]+).*", "$1");
    // A short result shows the pattern matched, since without a match replaceFirst returns the
    // whole answer.
    Assert.assertTrue(answer, issue.length() < 40);
    Pages.assertPage("/PrintIssue?issue=" + issue, 200, "The first issue");
    Pages.assertPage("/MobileLinks?issue=" + issue, 200, "The first issue");
    Pages.assertPage("/DescriptionMobile?issue=" + issue, 200, "Seen on the start page.");
  }

  @Test
  public void unknownIdsAreNotFound() throws Exception {
    // The readable key DEMO-1 is not the id form these pages take, so they answer 404.
    Pages.assertPage("/PrintIssue?issue=DEMO-1", 404, "was not found");
    Pages.assertPage("/MobileTags?issue=DEMO-1", 404, "was not found");
    Pages.assertPage("/Dashboard/NOPE", 404, "was not found");
    Pages.assertPage("/IssueMobile/DEMO-99", 404, "was not found");
  }

  @Test
  public void mobileTagEditorAddsATag() throws Exception {
    // On /Light the DEMO-1 link goes to PrintIssue?issue=<id>, and that id is the one the mobile
    // pages take.
    String issue = Pages.root().get("/Light").replaceFirst("(?s).*?PrintIssue\\?issue=([^\"]+)\">DEMO-1<.*", "$1");
    String tag = open("/MobileTags?issue=" + issue).replaceFirst("(?s).*?\\.addTag\" p0=\"([^\"]+)\".*", "$1");
    // After the add, the answer's script string holds a removeTag link with this tag's id; after
    // the remove it no longer does.
    Assert.assertTrue(post("MobileUI.M.tl.addTag:click", "p0=" + tag).contains("removeTag\\\" p0=\\\"" + tag));
    Assert.assertFalse(post("MobileUI.M.tl.removeTag:click", "p0=" + tag).contains("removeTag\\\" p0=\\\"" + tag));
  }

  @Test
  public void mobileIssuePropertiesAndComment() throws Exception {
    open("/IssueMobile/DEMO-2");
    // loadProperties with reverse=false answers with the issue's fields, Priority among them.
    Assert.assertTrue(post("MobileUI.I:methodCall_loadProperties", "__param__reverse=false").contains("Priority"));
    Assert.assertTrue(post("MobileUI.I.m.c.mcl:methodCall_addComment", "__param__text=Said+on+the+phone").contains("Said on the phone"));
  }

  /** "Show all" and a click on the tag list switch the mobile issue page to its properties and tags pages, "Main page" back. */
  @Test
  public void mobilePageSwitches() throws Exception {
    // The tag list's cn attribute names the widget that a click on it is posted to; the greedy
    // pattern takes the last ul with class m-tags.
    String tagList = open("/IssueMobile/DEMO-1").replaceFirst("(?s).*<ul cn=\"([^\"]+)\"[^>]*class=\"m-tags\".*", "$1");
    Assert.assertTrue(post(tagList + ":click", "").contains("changePage(\"m-page-tags\")"));
    Assert.assertTrue(post("MobileUI.I.m.c.mpl.showProperties:click", "").contains("changePage(\"m-page-properties\", false)"));
    Assert.assertTrue(post("MobileUI.I.mp.h.back2:click", "").contains("changePage(\"m-page-main\", true)"));
  }

  /** A change on the properties page is stored, though the hidden main page posts its own copy of the field with the old value. */
  @Test
  public void mobilePropertiesPageChangeWinsOverMainPageCopy() throws Exception {
    String page = open("/IssueMobile/DEMO-1");
    // The option values of Bug, selected now, and of Task are scraped from the main page's select.
    String bug = page.replaceFirst("(?s).*<option selected=\"selected\" value=\"([^\"]+)\">Bug<.*", "$1");
    String task = page.replaceFirst("(?s).*<option value=\"([^\"]+)\">Task<.*", "$1");
    post("MobileUI.I.m.c.mpl.showProperties:click", "");
    try {
      // The properties page's selector gets Task while the main page's copy of the same field is
      // posted with Bug in the same request; the stored Type must be Task.
      post("MobileUI.I.mp.p.cf_47_1.singleBundleSelector:change", "MobileUI.I.mp.p.cf_47_1.singleBundleSelector=" + task + "&MobileUI.I.m.c.mpl.cf_47_1.singleBundleSelector=" + bug);
      Assert.assertTrue(Pages.root().get("/rest/issue/DEMO-1").contains("<field name=\"Type\"><value>Task</value>"));
    } finally {
      // Type is set back to Bug by a REST command even when the check fails, so DEMO-1 keeps its
      // type for other tests.
      Pages.root().request("POST", "/rest/issue/DEMO-1/execute?command=Type%20Bug", null, null);
    }
  }

  @Test
  public void dashboardSavedSearchCounts() throws Exception {
    open("/Dashboard/DEMO");
    // The saved-searches ticker sets a count of 2 through .text.
    Assert.assertTrue(post("DashboardLayout.D.wc.ws.countIssuesTicker:tick", "").contains(".text(\"2\")"));
  }

  @Test
  public void saveSearch() throws Exception {
    open("/Issues/DEMO?q=first");
    // The save-search link opens a dialog; its widget path is the dotted name after
    // saveWatchFolder, some non-word characters, tp= and more non-word characters.
    String dialog = post("SmartUI.I.sp.sl.saveSearchLink:click", "SmartUI.I.sp.searchField=first").replaceFirst("(?s).*?saveWatchFolder\\W+tp=\\W+([\\w.]+).*", "$1");
    // Saved+first is the form encoding of the filter name "Saved first", which the REST listing of
    // root's filters then shows.
    post(dialog + ".saveWatchFolder:click", "SmartUI.I.sp.searchField=first&" + dialog + ".watchFolderName=Saved+first");
    Assert.assertTrue(Pages.root().get("/rest/user/root/filter").contains("<query query=\"first\" name=\"Saved first\"/>"));
  }

  /**
   * The sidebar lists the user field Assignee; a value ticked posts the query's count, and
   * unticking the only ticked value of a field drops that field from the query.
   */
  @Test
  public void filterSidebar() throws Exception {
    open("/Issues/DEMO?q=");
    String answer = post("SmartUI.I.sb.fb:methodCall_toggle", "");
    Assert.assertTrue(answer, answer.contains("id=\\\"filterLi___CUSTOM_FIELD__Assignee_"));
    // Loading the project and reporter filters may finish later; the loop posts the ready ticker
    // up to 50 times, 100 ms apart, and adds each answer until both the project name and a
    // reporter checkbox appear.
    post("SmartUI.I.sb.fb.f_pf_project:methodCall_load", "");
    post("SmartUI.I.sb.fb.f_pf_reporter:methodCall_load", "");
    for (int i = 0; i < 50 && !(answer.contains("Demo project") && answer.contains("f_pf_reporter.fc.filterCheckbox")); i++) {
      Thread.sleep(100);
      answer += post("SmartUI.I.sb.fb.filtersReadyTicker:tick", "");
    }
    // The numbers after filterCheckbox_ are the values posted back as filterParam.
    String project = answer.replaceFirst("(?s).*?f_pf_project\\.fc\\.filterCheckbox_(\\d+).*", "$1");
    String reporter = answer.replaceFirst("(?s).*?f_pf_reporter\\.fc\\.filterCheckbox_(\\d+).*", "$1");
    Assert.assertTrue(post("SmartUI.I.sb.fb.f_pf_project.fc:methodCall_checkFilterParam", "__param__checked=true&__param__anchorId=a&__param__filterParam=" + project).contains("2 matching issues."));
    post("SmartUI.I.sb.fb.f_pf_reporter.fc:methodCall_checkFilterParam", "__param__checked=true&__param__anchorId=a&__param__filterParam=" + reporter);
    // Ticking and then unticking the only reporter value drops reporter from the query, so the
    // count and the project-only query come back.
    answer = post("SmartUI.I.sb.fb.f_pf_reporter.fc:methodCall_checkFilterParam", "__param__checked=false&__param__anchorId=a&__param__filterParam=" + reporter);
    Assert.assertTrue(answer, answer.contains("2 matching issues.") && answer.contains("q=project%3A+%7BDemo+project%7D\\\""));
  }

  @Test
  public void pinnedSearchesMenu() throws Exception {
    open("/Issues/DEMO?q=first");
    // The combo's Load answer lists the pinned searches, and the id of Reported by me is taken
    // from it.
    String id = post("SmartUI.I.ui.uwf.userWatchFoldersCombo:Load", "prefix=&skip=0").replaceFirst("(?s).*\"Reported by me\", id: \"([^\"]+)\".*", "$1");
    Assert.assertTrue(post("SmartUI.I.ui.uwf.userWatchFoldersCombo:change", "SmartUI.I.ui.uwf.userWatchFoldersCombo=" + id).contains("/Issues/DEMO?q=by%3A+me"));
  }

  @Test
  public void buildReport() throws Exception {
    open("/Issues/DEMO?q=first");
    post("SmartUI.I.sp.sl.saveReportLink:click", "SmartUI.I.sp.searchField=first");
    // The same fields go with both changes and the submit, so each step sees both axes and the
    // query.
    String fields = "SmartUI.I.ed.xAxisCombo=pf:project&SmartUI.I.ed.yAxisCombo=pf:reporter&SmartUI.I.ed.queryText=first";
    post("SmartUI.I.ed.xAxisCombo:change", fields);
    post("SmartUI.I.ed.yAxisCombo:change", fields);
    String answer = post("SmartUI.I.ed:methodCall_submit", fields);
    Assert.assertTrue(answer, answer.contains("window.location.href = \"/Dashboard?tab=Reports\""));
    // The report is built after the redirect; the page is polled up to 50 times, 200 ms apart, for
    // a reportReady_ element, and the final assertPage fails with the page if it never appears.
    for (int i = 0; i < 50 && !Pages.root().get("/Dashboard?tab=Reports").contains("id=\"reportReady_"); i++) {
      Thread.sleep(200);
    }
    Pages.assertPage("/Dashboard?tab=Reports", 200, "id=\"reportReady_");
  }

  /** The Reports tab loads its panel before it starts the panel's ticker. */
  @Test
  public void dashboardReportsTabStartsTickerInLoadedPanel() throws Exception {
    open("/Dashboard");
    String answer = post("DashboardLayout.D.wc.welcomeTab:tabactivate", "index=1&tabId=Reports");
    int load = answer.indexOf("id_DashboardLayout_D_wc_ir_reports");
    // load >= 0 proves the panel is in the answer, and its place before the ticker start proves
    // the order.
    Assert.assertTrue(answer, load >= 0 && load < answer.indexOf("calculateReports\", []).start(1000)"));
  }

  /** A comment saved in the comment widget redraws the widget's list. */
  @Test
  public void commentWidgetListShowsNewComment() throws Exception {
    open("/CommentWidget/DEMO-1");
    // The save answers with a redraw of the widget's comment list, found by its element id.
    Assert.assertTrue(post("CommentsLayout.C.ac:methodCall_save", "__param__text=Said+in+the+widget").contains("getElementById(\"id_CommentsLayout_C_issue_comments_div\")"));
  }

  @Test
  public void viewSettingsSort() throws Exception {
    open("/Issues/DEMO?q=");
    post("SmartUI.I.c.tb.viewSettings:click", "");
    // p0=pf:created picks Created from the unsorted fields; apply then shows the sort in the query
    // field.
    post("SmartUI.I.vsd.sortPanel.unsortedLink:click", "p0=pf:created");
    Assert.assertTrue(post("SmartUI.I.vsd.apply:click", "").contains(".value = \"sort by: Created\""));
  }

  @Test
  public void printListFromIssueList() throws Exception {
    open("/Issues/DEMO?q=first");
    Assert.assertTrue(post("SmartUI.I.c.tb.printIssues:click", "SmartUI.I.sp.searchField=first").contains("\"/PrintIssues/DEMO?q=first\""));
  }

  @Test
  public void releaseNotesLoadAndShowDescriptions() throws Exception {
    open("/ReleaseNotes/DEMO?q=");
    // The reload answer sends the browser to the notes page; the URL's ampersands come escaped as
    // the text backslash-u0026 and are restored before the page is opened.
    String page = post("ReleaseNotes.R:methodCall_reload", "").replaceFirst("(?s).*href = \"([^\"]+)\".*", "$1").replace("\\u0026", "&");
    Assert.assertTrue(open(page).contains("The second issue"));
    // Toggling descriptions gives the verbose URL, whose page shows the issue's description.
    String verbose = post("ReleaseNotes.R.toggleDescr:click", "").replaceFirst("(?s).*href = \"([^\"]+)\".*", "$1").replace("\\u0026", "&");
    Pages.assertPage(verbose, 200, "Seen on the start page.");
  }

  @Test
  public void releaseNotesFromIssueListWithoutSessionIdInUrl() throws Exception {
    open("/Issues/DEMO?q=");
    String page = post("SmartUI.I.sp.sl.showReleaseNotes:click", "").replaceFirst("(?s).*href = \"([^\"]+)\".*", "$1").replace("\\u0026", "&");
    // The URL must not hold the value of root's JSESSIONID cookie.
    Assert.assertFalse(page, page.contains(Pages.root().cookie("JSESSIONID")));
    Assert.assertTrue(open(page).contains("The second issue"));
  }

  @Test
  public void help() throws Exception {
    Pages.assertPage("/WikiHelpWrapper", 200, "<h1>Wiki Reference</h1>");
    open("/Issues/DEMO?q=first");
    // The shortcuts dialog lists Ctrl+Enter.
    Assert.assertTrue(post("SmartUI.I.ui.shorcuts:click", "").contains("Ctrl+Enter"));
  }

  /**
   * Set by open and read by post; JUnit makes a new instance for each test, so it never carries
   * over from another test.
   */
  private String window;

  private String open(String path) throws Exception {
    String html = Pages.root().get(path);
    // Greedy pattern: the last window.windowId assignment on the page wins.
    window = html.replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
    return html;
  }

  private String post(String event, String fields) throws Exception {
    // Only the event name is URL-encoded; fields are appended as given and must be form-encoded by
    // the caller.
    String answer = Pages.root().request("POST", "/_events", "application/x-www-form-urlencoded", "event_=" + URLEncoder.encode(event, "UTF-8") + "&window_id=" + window + "&" + fields);
    // Any answer holding the internal error marker fails the test right here, with the answer as
    // the message.
    Assert.assertFalse(answer, answer.contains("_InternalErrorThrow"));
    return answer;
  }
}
