package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.notificationTemplates.ViaHandler;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Tags added to (untag false) or removed from (untag true) an issue: the watchers of each of those
 * tags with the rule "on issue tagged" or "on issue untagged" hear of it, tag by tag.
 */
public class IssueTaggedNotificationAnalyzerJob extends NotificationAnalyzerJob {

  private final Entity tagger;
  private final List<Entity> tags = new ArrayList<Entity>();
  private final boolean untag;

  public IssueTaggedNotificationAnalyzerJob(Entity issue, Entity tagger, Iterable<Entity> tags, boolean untag) {
    super(issue);
    this.tagger = tagger;
    // The changed links are read now, while the change is known.
    for (Entity tag : tags) {
      this.tags.add(tag);
    }
    this.untag = untag;
  }

  protected void analyze() {
    final NotificationAnalyzerJob job = this;
    RuleType type = untag ? RuleType.NOTIFY_ON_UNTAG : RuleType.NOTIFY_ON_TAG;
    for (final Entity tag : tags) {
      if (EntityOperations.isRemoved(tag)) {
        continue;
      }
      for (Entity rule : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(tag, "watchRules"))) {
        if (((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(type, rule)) {
          addReason(AssociationSemantics.<Entity>getToOne(rule, "owner"), new Reason(rule, new ViaHandler(null, true)));
        }
      }
      notifyRecipients(new _FunctionTypes._void_P2_E0<Entity, Reason>() {
        public void invoke(Entity user, Reason reason) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyIssueTagged(job, tagger, tag, untag, reason, user);
        }
      });
    }
  }
}
