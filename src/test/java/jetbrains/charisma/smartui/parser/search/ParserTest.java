/*
 * Checks the search query language over REST and through the parser beans. All tests share one
 * static root login. found runs a query through the project's issue list and collects the DEMO ids
 * it returns, and assertFinds checks whether DEMO-1 and DEMO-2 are among them. Some tests call the
 * "parser" or "legacyParser" bean directly inside InProgram.inSession. stateQueryFindsIssue puts
 * the state back, while the gamma tag made in tagMadeWhileRunningIsFound stays.
 */
package jetbrains.charisma.smartui.parser.search;

import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.smartui.parser.searchRequest.LegacyParser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The query language on the prepared store (DEMO-1 "The first issue" with a comment, DEMO-2 "The
 * second issue"), through the REST paths and the "parser" bean.
 */
public class ParserTest {
  private static RunningProgram.Client root;

  @BeforeClass
  public static void login() throws Exception {
    root = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // the prepared DEMO lacks the State field a new project gets; attach it as an admin would (REST); it stays
    root.request("PUT", "/rest/admin/project/DEMO/customfield/State", null, null);
  }

  /**
   * Form-encodes query text, so "project: DE" becomes "project%3A+DE".
   */
  private static String q(String text) throws Exception {
    return URLEncoder.encode(text, "UTF-8");
  }

  /**
   * The DEMO issues a query finds through REST.
   */
  private static Set<String> found(String query) throws Exception {
    // A TreeSet keeps the ids sorted and unique, so failure messages list them in a fixed order.
    Set<String> ids = new TreeSet<String>();
    // The answer is capped at 100 issues, and the regex keeps only DEMO keys.
    Matcher m = Pattern.compile("<issue id=\"(DEMO-\\d+)\"").matcher(root.get("/rest/issue/byproject/DEMO?max=100&filter=" + q(query)));
    while (m.find()) {
      ids.add(m.group(1));
    }
    return ids;
  }

  private static void assertFinds(String query, boolean first, boolean second) throws Exception {
    Set<String> ids = found(query);
    // The message carries the query and what it found, for example "second [DEMO-2]".
    Assert.assertEquals(query + " " + ids, first, ids.contains("DEMO-1"));
    Assert.assertEquals(query + " " + ids, second, ids.contains("DEMO-2"));
  }

  @Test
  public void queryFindsIssues() throws Exception {
    // The count path answers in the callback("n") form; both unresolved issues count.
    Assert.assertEquals("callback(\"2\")", root.get("/rest/issue/count?filter=" + q("project: DEMO #Unresolved sort by: votes")));
    assertFinds("project: DEMO #Unresolved sort by: votes", true, true);
    assertFinds("#Resolved", false, false);
    assertFinds("second", false, true);
  }

  @Test
  public void halfTypedQueryIsSuggestedAndHighlighted() throws Exception {
    String both = root.get("/rest/search/underlineAndSuggest?query=pri");
    Assert.assertTrue(both, both.contains("\"option\":\"Priority\"") && both.contains("\"underline\""));
    String assist = root.get("/rest/issue/intellisense?filter=" + q("project: DE"));
    // The keyword "project" is underlined from offset 0 for 7 characters.
    Assert.assertTrue(assist, assist.contains("<option>DEMO</option>") && assist.contains("style=\"keyword\" length=\"7\" start=\"0\""));
    String underline = root.get("/rest/search/underline?query=" + q("project: NOSUCH"));
    // "project: " is 9 characters long, so the unknown value NOSUCH is marked from start 9 with
    // length 6.
    Assert.assertTrue(underline, underline.contains("{\"style\":\"error\",\"length\":6,\"start\":9}"));
  }

  @Test
  public void badQueryGivesParseError() throws Exception {
    Assert.assertEquals("[Can't find value: \"nosuch\".]", InProgram.inSession(new InProgram.Work<String>() {
      public String run() {
        // Each Context is made new; String.valueOf prints the error list in brackets.
        ParseResult result = ((Parser) ServiceLocator.getBean("parser")).parse("-nosuch", new Context());
        return String.valueOf(result.getParseErrors(new Context(), null));
      }
    }));
  }

  @Test
  public void branches() throws Exception {
    // dates and ranges (DEMO-1 stays Normal or becomes Critical in other tests)
    assertFinds("created: 2010-01-01 .. Today", true, true);
    assertFinds("created: 2010-01-01 .. 2011-01-01", false, false);
    assertFinds("created: {Last month}", false, false);
    // The range Normal..Critical holds DEMO-1 whether other tests left it Normal or Critical.
    Assert.assertTrue(found("priority: Normal .. Critical").contains("DEMO-1"));
    Assert.assertFalse(found("priority: Minor .. Minor").contains("DEMO-1"));
    // negation and quoted values
    assertFinds("\"first issue\"", true, false);
    assertFinds("-\"first issue\"", false, true);
    // A minus before an issue key leaves that issue out.
    assertFinds("-DEMO-1", false, true);
    // has: and # keywords
    Assert.assertTrue(found("has: comments").contains("DEMO-1"));
    Assert.assertFalse(found("has: -comments").contains("DEMO-1"));
    assertFinds("#DEMO-1", true, false);
  }

  @Test
  public void issueNumberPastLongRangeFindsNothing() throws Exception {
    // 2^64 + 1 must not wrap round to DEMO-1
    assertFinds("DEMO-18446744073709551617", false, false);
  }

  @Test
  public void oldQueryKeepsSpaceBeforeField() throws Exception {
    Assert.assertEquals("second priority: Normal", InProgram.inSession(new InProgram.Work<String>() {
      public String run() {
        // The legacy conversion must return this query unchanged, with the space before
        // "priority:".
        return ((LegacyParser) ServiceLocator.getBean("legacyParser")).convert("second priority: Normal", new Context());
      }
    }));
  }

  @Test
  public void userValuesAreUnderstood() throws Exception {
    // root reported both, commented DEMO-1, voted for none; nobody is assigned
    assertFinds("reported by: root", true, true);
    assertFinds("commenter: root", true, false);
    assertFinds("voter: root", false, false);
    // "me" is read as the logged-in user, root.
    assertFinds("updated by: me", true, true);
    assertFinds("for: me", false, false);
    String underline = root.get("/rest/search/underline?query=" + q("reported by: root for: me"));
    // Both user values must parse with no error style in the underline answer.
    Assert.assertFalse(underline, underline.contains("error"));
  }

  @Test
  public void tagMadeWhileRunningIsFound() throws Exception {
    root.request("POST", "/rest/issue/DEMO-2/execute?command=" + q("add tag gamma"), null, null);
    // the keyword is added when the store tells its listeners, after the command
    for (int i = 0; i < 50 && !root.get("/prefixtreestatistics/export").contains("TAG,\"gamma\""); i++) {
      Thread.sleep(100);
    }
    assertFinds("tag: gamma", false, true);
  }

  @Test
  public void stateQueryFindsIssue() throws Exception {
    String command = "/rest/issue/DEMO-1/execute?command=";
    root.request("POST", command + q("state Fixed"), null, null);
    try {
      assertFinds("state: Fixed", true, false);
      // a resolved state marks the issue resolved
      assertFinds("#Resolved", true, false);
    } finally {
      // The state is put back to Submitted even if a check fails, so other queries see DEMO-1
      // unresolved.
      root.request("POST", command + q("state Submitted"), null, null);
    }
  }
}
