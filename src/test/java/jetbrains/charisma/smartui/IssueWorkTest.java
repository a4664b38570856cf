package jetbrains.charisma.smartui;

import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** Area 2: issue work done through the widgets' events. */
public class IssueWorkTest {
  @Test
  public void addComment() throws Exception {
    String answer = Pages.postEvent("/CommentWidget/DEMO-1", "CommentsLayout.C.ac:methodCall_save", "__param__text=Added+through+the+widget");
    Assert.assertFalse(answer, answer.contains("_InternalErrorThrow"));
    Pages.assertPage("/CommentWidget/DEMO-1", 200, "Added through the widget");
  }

  @Test
  public void newIssueStopsAtIssueLimit() throws Exception {
    String answer = Pages.postEvent("/Issues/DEMO?q=first", "SmartUI.I.ui:methodCall_newIssueLinkClick", "");
    Assert.assertTrue(answer, answer.contains("Can\\'t create issue due to license restrictions: issues limit exceeded."));
  }

  @Test
  public void savingAnEmptySearchIsRefused() throws Exception {
    String answer = Pages.postEvent("/Issues/DEMO?q=first", "SmartUI.I.sp.sl.saveSearchLink:click", "");
    Assert.assertTrue(answer, answer.contains("Can\\'t save empty search."));
  }
}
