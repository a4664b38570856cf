/*
 * Pages through every IssueComment and computes each comment's thread issue. Comments whose
 * replies form a cycle are logged and left alone, and comments that still end up without a thread
 * issue are deleted. Pages of PACKAGE_SIZE are read with skip(processed) and committed after each
 * page. The loop ends when a page yields no comment, and the refactoring is then saved under NAME.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCommentThreadIssue extends Refactoring {
  private static final String NAME = "Assign thread issue and project for issue comments";
  private static final int PACKAGE_SIZE = 100;

  protected static Log log = LogFactory.getLog(RefactoringCommentThreadIssue.class);

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void apply(Entity applicationMetaData) {
    int processed = 0;
    boolean goon = true;
    while (goon) {
      goon = false;
      // The take size always works out to PACKAGE_SIZE; with processed at 200 it is (200 + 100) -
      // 200 = 100.
      for (Entity comment : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("IssueComment"), processed), (processed + PACKAGE_SIZE) - processed))) {
        goon = true;
        processed++;
        if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).hasReplyCircle(comment)) {
          if (log.isErrorEnabled()) {
            log.error("Comment " + comment.getId().toString() + " has cyclic replies");
          }
        } else {
          ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).calculateThreadIssue(comment);
          if (EntityOperations.equals(AssociationSemantics.getToOne(comment, "threadIssue"), null)) {
            EntityOperations.remove(comment);
            // Deleting a comment shifts later ones down by one, so processed is decremented to
            // keep the next skip offset in step. A page of 100 with 3 deletions advances processed
            // by 97.
            processed--;
          }
        }
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, applicationMetaData);
  }
}
