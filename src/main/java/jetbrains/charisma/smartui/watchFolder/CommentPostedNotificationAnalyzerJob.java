package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A comment posted (or changed) on an issue: watchers of the issue's tags and of saved searches
 * that find it, with the rule "on comment posted", get the comment.
 */
public class CommentPostedNotificationAnalyzerJob extends NotificationAnalyzerJob {

  private final Entity comment;

  public CommentPostedNotificationAnalyzerJob(Entity comment) {
    super(AssociationSemantics.<Entity>getToOne(comment, "issue"));
    this.comment = comment;
  }

  @Override
  protected boolean isReady() {
    return super.isReady() && !EntityOperations.isRemoved(comment);
  }

  protected void analyze() {
    if (EntityOperations.isRemoved(comment)) {
      return;
    }
    final NotificationAnalyzerJob job = this;
    collectTagWatchers(RuleType.NOTIFY_ON_COMMENT_POST);
    collectSavedSearchWatchers(RuleType.NOTIFY_ON_COMMENT_POST);
    notifyRecipients(new _FunctionTypes._void_P2_E0<Entity, Reason>() {
      public void invoke(Entity user, Reason reason) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyIssueComment(job, comment, reason, user);
      }
    });
  }
}
