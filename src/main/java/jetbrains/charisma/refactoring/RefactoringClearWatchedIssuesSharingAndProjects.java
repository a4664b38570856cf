/*
 * Removes the sharing and update-share setting entities attached to IssueTags named "Star", then
 * records the refactoring as applied. It works in packs of PACK_SIZE, with an intermediate commit
 * and a cumulative progress log after each pack. Each pass re-queries from the start without
 * skipping, relying on tags whose settings were removed no longer matching the filter.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringClearWatchedIssuesSharingAndProjects extends Refactoring {
  private static final int PACK_SIZE = 100;

  protected static Log log = LogFactory.getLog(RefactoringClearWatchedIssuesSharingAndProjects.class);


  @Override
  public void apply(Entity applicationMetaData) {
    // remove explicit tags sharing settings
    int tagsProcessed = 0;
    List<Entity> tags;
    do {
      // Matches only tags named "Star" that have at least one of the two settings; tags with
      // neither are never touched.
      tags = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "IssueTag", new And(new PropertyEqual("name", "Star"), new Or(new UnaryNot(new LinkEqual("sharingSetting", null)), new UnaryNot(new LinkEqual("updateShareSetting", null))))), PACK_SIZE)).toListSequence();
      for (Entity tag : ListSequence.fromList(tags)) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(tag, "sharingSetting"), null)) {
          EntityOperations.remove(AssociationSemantics.getToOne(tag, "sharingSetting"));
        }
        if (!EntityOperations.equals(AssociationSemantics.getToOne(tag, "updateShareSetting"), null)) {
          EntityOperations.remove(AssociationSemantics.getToOne(tag, "updateShareSetting"));
        }
      }
      // Committing after each pack keeps each transaction to at most PACK_SIZE tags' changes.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      tagsProcessed += QueryOperations.getSize(tags);
      if (log.isInfoEnabled()) {
        log.info(this.getClass().getSimpleName() + ": " + tagsProcessed + " explicit tags processed (removed sharing)");
      }
    } while (QueryOperations.getSize(tags) >= PACK_SIZE);

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
