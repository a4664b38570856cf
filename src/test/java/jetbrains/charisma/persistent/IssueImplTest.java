/*
 * Adds a comment to issue 2 and renames it in one session, then reads the result in a second
 * session. The second session finds the comment by its text and checks its author, its issue and
 * the new summary. It also checks that the issue's history holds a version with the old summary.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.List;
import jetbrains.charisma.main.InProgram;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

public class IssueImplTest {
  @Test
  public void commentAddedAndChangeKeptInHistory() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity issue = InProgram.issue(2);
        IssueImpl impl = DnqUtils.getPersistentClassInstance(issue, "Issue");
        impl.addComment("Looked at it.", issue);
        impl.setSummaryAndDescription("The second issue, renamed", "Changed.", issue);
        return null;
      }
    });
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity issue = InProgram.issue(2);
        Entity comment = null;
        IssueCommentImpl comments = null;
        // The loop keeps the last comment whose text matches. It also leaves comments set to the
        // IssueComment wrapper, whose methods take the entity as an argument.
        for (Entity c : AssociationSemantics.getToMany(issue, "comments")) {
          comments = DnqUtils.getPersistentClassInstance(c, "IssueComment");
          comment = "Looked at it.".equals(comments.getText(c)) ? c : comment;
        }
        Assert.assertNotNull(comment);
        // The author is expected to be root, the account under which the first session added the
        // comment.
        Assert.assertEquals(InProgram.users().getRoot(), comments.getAuthor(comment));
        Assert.assertEquals(issue, comments.getIssue(comment));
        Assert.assertEquals("The second issue, renamed", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
        List<Entity> history = EntityOperations.getHistory(issue);
        Assert.assertFalse(history.isEmpty());
        // The previous version is the one from before the rename, so it still has the prepared
        // summary.
        Entity before = EntityOperations.getPreviousVersion(issue);
        Assert.assertEquals("The second issue", PrimitiveAssociationSemantics.get(before, "summary", String.class, null));
        return null;
      }
    });
  }
}
