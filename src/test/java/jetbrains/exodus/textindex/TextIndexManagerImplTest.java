/*
 * Checks that a changed issue becomes findable in the text index by a word from its new
 * description, while another issue is not matched. The change is made in one session; the search
 * then runs repeatedly in fresh sessions until the issue appears.
 */
package jetbrains.exodus.textindex;

import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

public class TextIndexManagerImplTest {
  @Test
  public void changedIssueIsFoundByItsWords() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity issue = InProgram.issue(1);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).setSummaryAndDescription("The first issue", "Crashes on zeppelins.", issue);
        return null;
      }
    });
    // Polls up to 100 times, 200 ms apart (about 20 seconds), and stops as soon as issue 1 is
    // found.
    boolean found = false;
    for (int i = 0; i < 100 && !found; i++) {
      Thread.sleep(200);
      found = InProgram.inSession(new InProgram.Work<Boolean>() {
        public Boolean run() {
          return QueryOperations.contains(TextIndexOperations.search("Issue", "zeppelins"), InProgram.issue(1));
        }
      });
    }
    Assert.assertTrue(found);
    // Issue 2 must not match, so the search is not simply returning every issue.
    Assert.assertFalse(InProgram.inSession(new InProgram.Work<Boolean>() {
      public Boolean run() {
        return QueryOperations.contains(TextIndexOperations.search("Issue", "zeppelins"), InProgram.issue(2));
      }
    }));
  }
}
