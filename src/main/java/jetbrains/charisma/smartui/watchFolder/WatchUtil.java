/*
 * Registers synchronous entity-event listeners for issues and issue comments. Each listener turns
 * a change into a notification-analysis job queued on the "notificationAnalyzerJobProcessor" bean.
 * Handlers read the change set tracked on the old version (cast to TransientEntity) to decide
 * which job to queue, and notificationsEnabled gates each event first. Nothing is observed until
 * addListeners is called, typically once at startup.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class WatchUtil {
  public void addListeners() {
    EventsMultiplexer.getInstance().addListener("Issue",
        new EntityAdapter<Entity>() {
          @Override
          public void updatedSync(Entity oldVersion, Entity currentVersion) {
            // Returning early here means no job is queued while the rule engine ignores this
            // thread or notifications are switched off.
            if (!notificationsEnabled()) return;
            // Only issues that were already reported get update, vote, and tag notifications;
            // first-time reporting is handled separately below.
            boolean published = ((IssueImpl) DnqUtils.getPersistentClassInstance(currentVersion, "Issue")).isReported(currentVersion);
            if (published) {
              // issue wasn't just created (reported), but it was already reported (published) before
              if (EntityOperations.hasChanges(((TransientEntity) oldVersion), "historyUpdated"))
                handleUpdated(currentVersion);
              // A changed voter set queues a vote job attributed to the current resident user,
              // taken as the person who voted.
              if (EntityOperations.hasChanges(((TransientEntity) oldVersion), "voters"))
                handleVoted(currentVersion);
              if ((((IssueImpl) DnqUtils.getPersistentClassInstance(currentVersion, "Issue")).isResolved(currentVersion)))
                if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getPreviousVersion(currentVersion), "Issue")).isResolved(EntityOperations.getPreviousVersion(currentVersion)))) {
                }
              // Tag changes are passed with both versions so the handler can read the added and
              // removed links from the old version's change tracking.
              if (EntityOperations.hasChanges(((TransientEntity) oldVersion), "tags"))
                handleTagToggled(oldVersion, currentVersion);
            }
            // This check sits outside the published branch. Clearing the draft owner on a draft
            // that is no longer a draft marks its first report, so it queues a creation job rather
            // than an update job.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(oldVersion, "Issue")).isDraftOwnerChanged(oldVersion))
              if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(currentVersion, "Issue")).isDraft(currentVersion))) {
                // issue was reported for the first time: cleared "draftOwner" link
                handleReported(currentVersion);
              }
          }

          @Override
          public void addedSync(Entity added) {
            // Issues created directly as non-drafts are reported immediately. Drafts are skipped
            // here and caught by the draft-owner check in updatedSync once they are submitted.
            if (notificationsEnabled()) {
              if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(added, "Issue")).isDraft(added)))
                handleReported(added);
            }
          }

          private void handleUpdated(Entity issue) {
            ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).
                queue(new IssueUpdatedOrResolvedNotificationAnalyzerJob(issue));
          }

          private void handleVoted(Entity issue) {
            ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).
                queue(new VoteChangedNotificationAnalyzerJob(issue, CurrentUserResidence.getResident()));
          }

          private void handleReported(Entity issue) {
            ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).
                queue(new IssueCreatedNotificationAnalyzerJob(issue));
          }

          private void handleTagToggled(Entity oldVersion, Entity currentVersion) {
            // The current resident is recorded as the user who added or removed the tags.
            Entity tagger = CurrentUserResidence.getResident();
            // Added and removed tags each queue their own job, flagged false and true
            // respectively, and an empty set is skipped. If one tag is added and one removed in
            // the same change, two jobs are queued.
            if (!(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks(((TransientEntity) oldVersion), "tags"))))
              ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).
                  queue(new IssueTaggedNotificationAnalyzerJob(currentVersion, tagger,
                      AssociationSemantics.getAddedLinks(((TransientEntity) oldVersion), "tags"),
                      false));

            if (!(QueryOperations.isEmpty(AssociationSemantics.getRemovedLinks(((TransientEntity) oldVersion), "tags"))))
              ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).
                  queue(new IssueTaggedNotificationAnalyzerJob(currentVersion, tagger,
                      AssociationSemantics.getRemovedLinks(((TransientEntity) oldVersion), "tags"),
                      true));
          }
        });
    EventsMultiplexer.getInstance().addListener("IssueComment", new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity comment) {
        if (notificationsEnabled())
          handleCommented(comment);
      }

      @Override
      public void updatedSync(Entity oldVersion, Entity currentVersion) {
        if (!notificationsEnabled()) return;

        // Updates that touch only replies, text, permittedGroup or project are ignored. A change
        // to any other field queues the same job as a newly posted comment.
        if (EntityOperations.hasChangesExcepting(((TransientEntity) oldVersion), new String[]{"replies", "text", "permittedGroup", "project"}))
          handleCommented(currentVersion);
      }

      private void handleCommented(Entity comment) {
        ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).
            queue(new CommentPostedNotificationAnalyzerJob(comment));
      }
    });
  }

  /**
   * All three must hold: the rule engine is not ignoring the current thread, at least one of
   * enableSmtp or enableJabber is true, and WatchRuleImpl reports notifications enabled. For
   * example, enableSmtp=false and enableJabber=true still pass the channel check.
   */
  private boolean notificationsEnabled() {
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    return !((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() &&
        ((Boolean) PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null) ||
            (Boolean) PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null))
        && WatchRuleImpl.isNotificationEnabled();
  }
}
