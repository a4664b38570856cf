/*
 * Calls the suggest and highlight endpoints used by the search box and the issue command field.
 * The answers come back wrapped in the JSONP callback "cb", and the test checks the suggested
 * options and the error ranges, given as start and length.
 */
package jetbrains.charisma.restInternal;

import java.net.URLEncoder;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/** The search box's and the command fields' suggest and highlight over HTTP (JSONP). */
public class SearchResourceTest {
  @Test
  public void suggestsAndMarksErrors() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // A caret of 3 sits at the end of "pri", so Priority is offered.
    String answer = c.get("/rest/search/underlineAndSuggest?query=pri&caret=3&callback=cb");
    Assert.assertTrue(answer, answer.startsWith("cb({") && answer.contains("\"option\":\"Priority\""));
    answer = c.get("/rest/search/underline?query=priority:%20Nonsense&callback=cb");
    // "priority: " is 10 characters long, so "Nonsense" starts at 10 and is 8 long.
    Assert.assertTrue(answer, answer.contains("{\"style\":\"error\",\"length\":8,\"start\":10}"));
  }

  @Test
  public void commandFieldSuggestsAndMarksErrors() throws Exception {
    // the issue page's command dialog asks for its project's commands
    Pages.assertPage("/Issue/DEMO-1", 200, "new charisma.CommandRest(\"DEMO\")");
    String answer = Pages.root().get("/rest/search/command?project=DEMO&callback=cb&command=" + URLEncoder.encode("Priority Cr", "UTF-8"));
    // "Priority " takes 9 characters, so the unfinished "Cr" is marked from 9 with length 2, while
    // Critical is suggested.
    Assert.assertTrue(answer, answer.contains("\"option\":\"Critical\"") && answer.contains("{\"style\":\"error\",\"length\":2,\"start\":9}"));
    answer = Pages.root().get("/rest/search/command?project=DEMO&callback=cb&command=" + URLEncoder.encode("Priority Critical blah", "UTF-8"));
    // "Priority Critical " is 18 characters long, so "blah" is marked from 18 with length 4. The
    // recognised part comes back in lower case.
    Assert.assertTrue(answer, answer.contains("\"command\":[\"priority critical\"]") && answer.contains("{\"style\":\"error\",\"length\":4,\"start\":18}"));
  }
}
