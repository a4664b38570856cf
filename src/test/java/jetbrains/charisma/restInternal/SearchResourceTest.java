package jetbrains.charisma.restInternal;

import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/** The search box's suggest and highlight over HTTP (JSONP). */
public class SearchResourceTest {
  @Test
  public void suggestsAndMarksErrors() throws Exception {
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    String answer = c.get("/rest/search/underlineAndSuggest?query=pri&caret=3&callback=cb");
    Assert.assertTrue(answer, answer.startsWith("cb({") && answer.contains("\"option\":\"Priority\""));
    answer = c.get("/rest/search/underline?query=priority:%20Nonsense&callback=cb");
    Assert.assertTrue(answer, answer.contains("{\"style\":\"error\",\"length\":8,\"start\":10}"));
  }
}
