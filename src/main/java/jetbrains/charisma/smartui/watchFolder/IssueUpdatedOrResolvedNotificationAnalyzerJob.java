package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue's fields changed. New assignees are told the issue is theirs; watchers with the rule
 * "on issue updated", or "on issue resolved" when this change resolved it, get the changes. When
 * the change resolved the issue, tags whose owner's rule says "untag on resolve" are taken off.
 */
public class IssueUpdatedOrResolvedNotificationAnalyzerJob extends NotificationAnalyzerJob {

  /**
   * How many saved versions the issue had when the change was seen; the version saved for this
   * change comes next. -1 when the versions were given.
   */
  private final int historySize;

  public IssueUpdatedOrResolvedNotificationAnalyzerJob(Entity issue) {
    super(issue);
    this.historySize = EntityOperations.getHistory(issue).size();
  }

  public IssueUpdatedOrResolvedNotificationAnalyzerJob(Entity issue, Entity next, Entity previous) {
    super(issue);
    this.historySize = -1;
    this.v1 = next;
    this.v0 = previous;
  }

  @Override
  protected boolean isReady() {
    return super.isReady() && (historySize < 0 || EntityOperations.getHistory(nonHistoricalIssue).size() > historySize);
  }

  protected void analyze() {
    if (historySize >= 0) {
      List<Entity> history = EntityOperations.getHistory(nonHistoricalIssue);
      // newest first: the version saved for this change follows the historySize older ones
      if (history.size() > historySize) {
        v0 = history.get(history.size() - 1 - historySize);
      } else if (!history.isEmpty()) {
        v0 = history.get(0);
      }
    }
    if (EntityOperations.equals(v0, null)) {
      v0 = v1;
    }
    final NotificationAnalyzerJob job = this;
    boolean resolvedNow = ((IssueImpl) DnqUtils.getPersistentClassInstance(v1, "Issue")).isResolved(v1) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(v0, "Issue")).isResolved(v0));
    if (resolvedNow) {
      untagOnResolve();
    }

    List<Entity> before = assignees(v0);
    Entity updater = issueImpl().getHistoryUpdatedBy(v1);
    List<Entity> assigned = new ArrayList<Entity>();
    for (Entity assignee : assignees(nonHistoricalIssue)) {
      if (!QueryOperations.contains(before, assignee) && !EntityOperations.equals(assignee, updater)) {
        assigned.add(assignee);
        addReason(assignee, new Reason("you are the assignee"));
      }
    }
    notifyRecipients(new _FunctionTypes._void_P2_E0<Entity, Reason>() {
      public void invoke(Entity user, Reason reason) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyResolveIssue(job, reason, user);
      }
    });

    RuleType[] types = resolvedNow ? new RuleType[]{RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_ISSUE_RESOLVE} : new RuleType[]{RuleType.NOTIFY_ON_ISSUE_UPDATE};
    collectTagWatchers(types);
    collectSavedSearchWatchers(types);
    // A new assignee has had the issue in full already.
    for (Entity user : assigned) {
      removeReason(user);
    }
    notifyRecipients(new _FunctionTypes._void_P2_E0<Entity, Reason>() {
      public void invoke(Entity user, Reason reason) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyUpdatedIssue(job, reason, user);
      }
    });
  }

  private void untagOnResolve() {
    List<Entity> untag = new ArrayList<Entity>();
    for (Entity tag : new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(nonHistoricalIssue, "tags"))) {
      for (Entity rule : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(tag, "watchRules"))) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(rule, "owner"), AssociationSemantics.getToOne(tag, "owner")) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(RuleType.UNTAG_ON_RESOLVE, rule)) {
          untag.add(tag);
        }
      }
    }
    for (Entity tag : Sequence.fromIterable(untag)) {
      IssueTagImpl.removeTag(nonHistoricalIssue, tag);
    }
  }
}
