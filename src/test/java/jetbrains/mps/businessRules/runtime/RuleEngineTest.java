/*
 * Tests instant business rules of the running program by waiting for their effects. A comment by
 * root on an issue reported by someone else must star the issue for root and record an issue
 * change. A login tracked and committed asynchronously must store root's last login time. waitFor
 * repeats a check in fresh sessions; the comment test restores the reporter and deletes its
 * comment in finally.
 */
package jetbrains.mps.businessRules.runtime;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.UserLoginTracker;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import org.junit.Assert;
import org.junit.Test;

/**
 * The rule beans of the running program: instant rules on issue changes (scheduled rules: see
 * WorkflowResourceTest).
 */
public class RuleEngineTest {
  private static boolean waitFor(InProgram.Work<Boolean> check) throws Exception {
    // Up to 50 tries, 100 ms apart; a final check decides the result, so success on the last try
    // still counts.
    for (int i = 0; i < 50 && !InProgram.inSession(check); i++) {
      Thread.sleep(100);
    }
    return InProgram.inSession(check);
  }

  @Test
  public void commentFiresAutoWatchAndTouch() throws Exception {
    // root comments an issue reported by someone else: the auto-watch stars it, the touch records the change
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity issue = InProgram.issue(1);
        // The guest becomes the reporter so that root, the commenter, is not the reporter.
        DirectedAssociationSemantics.setToOne(issue, "reporter", InProgram.users().getGuest());
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addComment("Watching it.", issue);
        return null;
      }
    });
    try {
      Assert.assertTrue(waitFor(new InProgram.Work<Boolean>() {
        public Boolean run() {
          // Root's Star tag may not exist yet; a null tag counts as "not yet".
          Entity star = IssueTagImpl.getTag(InProgram.users().getRoot(), "Star", false);
          return star != null && QueryOperations.contains(AssociationSemantics.getToMany(star, "issues"), InProgram.issue(1));
        }
      }));
      Assert.assertTrue(waitFor(new InProgram.Work<Boolean>() {
        public Boolean run() {
          // An issue change recorded for root and issue 1 shows that the touch rule ran.
          return !(EntityOperations.equals(IssueChangeImpl.getIssueChange(InProgram.users().getRoot(), InProgram.issue(1)), null));
        }
      }));
    } finally {
      InProgram.inSession(new InProgram.Work<Object>() {
        public Object run() {
          Entity issue = InProgram.issue(1);
          // Root is set back as the reporter.
          DirectedAssociationSemantics.setToOne(issue, "reporter", InProgram.users().getRoot());
          // The comments are copied to a list first, so removing one does not disturb the
          // iteration.
          for (Entity comment : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "comments")).toListSequence()) {
            if ("Watching it.".equals(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"))) {
              EntityOperations.remove(comment);
            }
          }
          return null;
        }
      });
    }
  }

  @Test
  public void loginTimesAreStoredInTheBackground() throws Exception {
    // the commitLoggedUsersInfo rule's action: the tracker's own thread stores the times seen
    final long start = System.currentTimeMillis();
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        UserLoginTracker tracker = (UserLoginTracker) ServiceLocator.getBean("userLoginTracker");
        tracker.track(InProgram.users().getRoot());
        tracker.asyncCommit();
        return null;
      }
    });
    Assert.assertTrue(waitFor(new InProgram.Work<Boolean>() {
      public Boolean run() {
        // "lastLoggenIn" is the property name, spelled as the code spells it.
        Long seen = (Long) PrimitiveAssociationSemantics.get(InProgram.users().getRoot(), "lastLoggenIn", Long.class, null);
        return seen != null && seen >= start;
      }
    }));
  }
}
