/*
 * On a vote change, gathers the owners of vote-type watch rules on the tags of the issue or its
 * duplicates, and on saved searches that find the issue. It then sends each recipient who can read
 * the issue the votes-changed message naming the voter.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Someone voted for an issue or took the vote back: watchers with the rule "on issue voted" hear
 * of it.
 */
public class VoteChangedNotificationAnalyzerJob extends NotificationAnalyzerJob {

  private final Entity voter;

  public VoteChangedNotificationAnalyzerJob(Entity issue, Entity voter) {
    super(issue);
    this.voter = voter;
  }

  protected void analyze() {
    // Without a voter there is nothing to report, so no one is notified.
    if (voter == null) {
      return;
    }
    final NotificationAnalyzerJob job = this;
    // Both collectors add to one reason map, so a user matched by a tag and a search gets one
    // message with the reasons merged.
    collectTagWatchers(RuleType.NOTIFY_ON_VOTE);
    collectSavedSearchWatchers(RuleType.NOTIFY_ON_VOTE);
    notifyRecipients(new _FunctionTypes._void_P2_E0<Entity, Reason>() {
      public void invoke(Entity user, Reason reason) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyIssueVotesChanged(job, voter, reason, user);
      }
    });
  }
}
