/*
 * Sets the mask of every watch rule attached to a watch folder named "Star" to the tags rule mask,
 * in batches run through doUnit. It then records the refactoring as applied on the metadata
 * entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateWatchRulesOnStarTagAdded extends Refactoring {
  public void apply(final Entity metaDataEntity) {
    doUnit("Updating Star tag watch rules... %d rules processed.", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Selects rules whose watchFolder is named "Star" and whose mask is not yet the tags mask.
        // A rule updated below stops matching the UnaryNot filter, so a later query returns only
        // rules still left to change.
        List<Entity> rules = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(QueryOperations.query(null, "WatchRule", new LinksEqualDecorator("watchFolder", new PropertyEqual("name", "Star"), "WatchFolder")), "WatchRule", new UnaryNot(new PropertyEqual("mask", RuleType.getTagsRuleMask()))), count)).toListSequence();
        for (Entity rule : ListSequence.fromList(rules)) {
          PrimitiveAssociationSemantics.set(rule, "mask", RuleType.getTagsRuleMask(), Integer.class);
        }
        // Returns how many rules this batch changed, never more than count.
        return QueryOperations.getSize(rules);
      }
    });
    // update AppliedRefactoroings
    ApplicationMetaDataImpl applicationMetaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData");
    // Runs once doUnit has returned, after the batch work.
    applicationMetaData.saveAsAppliedRefactoring(this.getName(), metaDataEntity);
  }
}
