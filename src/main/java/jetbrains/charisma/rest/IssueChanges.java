/*
 * Produces a "changes" element that holds the issue itself and one IssueChange per snapshot of its
 * merged history. evalChange walks the snapshots in sequence, pairing each with the one after it
 * and pairing the last with the live issue. The change time and author come from the later side of
 * each pair. A single forward pass over the accessible comments gives each step the comments its
 * author wrote within the notification wait window around it, so each comment goes to at most one
 * step. This relies on both the history and the comments running in ascending time order.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "changes"
)
@XmlType(
  name = "IssueChanges",
  propOrder = {"change", "issue"}
)
public class IssueChanges {
  @XmlElement(
    name = "issue"
  )
  private Issue issue;
  @XmlElement(
    name = "change"
  )
  private List<IssueChange> change;

  // No-argument constructor for JAXB; both fields stay null.
  public IssueChanges() {
    super();
  }

  public IssueChanges(final Entity issue) {
    super();
    this.issue = this.evalIssue(issue);
    this.change = ListSequence.fromListWithValues(new ArrayList<IssueChange>(), this.evalChange(issue));
  }

  public Issue getIssue() {
    return this.issue;
  }

  public List<IssueChange> getChange() {
    return this.change;
  }

  private Issue evalIssue(final Entity issue) {
    return new Issue(issue);
  }

  // An empty history yields an empty list; otherwise there is exactly one entry per history
  // snapshot.
  private List<IssueChange> evalChange(final Entity issue) {
    List<IssueChange> changes = ListSequence.fromList(new ArrayList<IssueChange>());
    Entity current = issue;
    Iterator<Entity> issues = ListSequence.fromList(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getMergedHistory(current)).iterator();
    if (issues.hasNext()) {
      Iterator<Entity> comments = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getAccessibleCommentsPlainList(current)).iterator();
      Entity next = issues.next();
      // comment is the next candidate not yet attached or skipped; null means the comment list is
      // used up.
      Entity comment = (comments.hasNext() ? comments.next() : null);
      boolean changeProcessingNeeded = true;
      while (changeProcessingNeeded) {
        Entity change = next;
        if (issues.hasNext()) {
          next = issues.next();
        } else {
          changeProcessingNeeded = false;
          // The last snapshot is compared with the live issue, and this becomes the final
          // iteration.
          next = current;
        }
        // The time here and the updater below are read from next, the later side of the pair.
        long changeUpdated = ((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdated(next);
        // skip comments created well before this change
        if (!(EntityOperations.equals(comment, null))) {
          // Example with a wait of 60000: for a change at 70000, a comment created at 5000 is
          // skipped because 70000 > 65000. A comment created at 20000 stops the loop because 70000
          // is not greater than 80000.
          while (changeUpdated > (Long) PrimitiveAssociationSemantics.get(comment, "created", null) + NotificationJobProcessor.getTimeToWaitBeforeSend()) {
            if (!(comments.hasNext())) {
              comment = null;
              break;
            }
            comment = comments.next();
          }
        }
        Entity changeUpdater = ((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdatedBy(next);
        ArrayList<Entity> addComments = new ArrayList<Entity>();
        // attach the updater's comments made shortly after the change
        if (!(EntityOperations.equals(comment, null))) {
          // Continuing the example, a comment by the updater created at 100000 is attached,
          // because 100000 - 70000 = 30000 < 60000. The loop stops at the first comment by another
          // author or outside the window and leaves it for later steps.
          while ((EntityOperations.equals(AssociationSemantics.getToOne(comment, "author"), changeUpdater)) && ((Long) PrimitiveAssociationSemantics.get(comment, "created", null) - changeUpdated < NotificationJobProcessor.getTimeToWaitBeforeSend())) {
            addComments.add(comment);
            if (!(comments.hasNext())) {
              comment = null;
              break;
            }
            comment = comments.next();
          }
        }
        // current is passed as the viewpoint for the access checks inside IssueChange.
        ListSequence.fromList(changes).addElement(new IssueChange(change, next, current, changeUpdated, changeUpdater, addComments));
      }
    }
    return changes;
  }
}
