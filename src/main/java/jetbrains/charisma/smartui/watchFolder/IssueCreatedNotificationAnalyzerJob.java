/*
 * Notifies people of a newly reported issue in two passes over the reason map it inherits from the
 * base job. First, each assignee other than the reporter gets an assignee reason and the
 * resolve-issue message, and each user the first pass hands on is remembered in told. Then the
 * owners of new-issue watch rules on saved searches whose query finds the issue get the new-issue
 * message. Anyone already in told is skipped.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A reported issue: its assignees are told it is theirs, the watchers of saved searches that find
 * it (rule "on issue created") get the new-issue message.
 */
public class IssueCreatedNotificationAnalyzerJob extends NotificationAnalyzerJob {

  public IssueCreatedNotificationAnalyzerJob(Entity issue) {
    super(issue);
  }

  protected void analyze() {
    final NotificationAnalyzerJob job = this;
    final List<Entity> told = new ArrayList<Entity>();
    Entity reporter = AssociationSemantics.<Entity>getToOne(nonHistoricalIssue, "reporter");
    for (Entity assignee : assignees(nonHistoricalIssue)) {
      // A reporter who assigns the issue to themself is not told about their own report.
      if (!EntityOperations.equals(assignee, reporter)) {
        addReason(assignee, new Reason("you are the assignee"));
      }
    }
    notifyRecipients(new _FunctionTypes._void_P2_E0<Entity, Reason>() {
      public void invoke(Entity user, Reason reason) {
        told.add(user);
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyResolveIssue(job, reason, user);
      }
    });
    // notifyRecipients cleared the map, so this pass starts with only the saved-search watchers.
    collectSavedSearchWatchers(RuleType.NOTIFY_ON_NEW_ISSUE);
    notifyRecipients(new _FunctionTypes._void_P2_E0<Entity, Reason>() {
      public void invoke(Entity user, Reason reason) {
        for (Entity t : told) {
          if (EntityOperations.equals(t, user)) {
            return;
          }
        }
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyNewIssue(job, reason, user);
      }
    });
  }
}
