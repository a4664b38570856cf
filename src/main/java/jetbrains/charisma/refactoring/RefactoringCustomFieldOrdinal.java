/*
 * Gives every custom field prototype that has no ordinal a sequential ordinal, in batches run
 * through doUnit, then records the refactoring as applied on the metadata entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCustomFieldOrdinal extends Refactoring {
  public void apply(Entity metaDataEntity) {
    // Held in Wrappers._int so the closure can increment it, and shared across batches so
    // numbering continues: a first batch of 3 gets 0, 1, 2 and the next starts at 3. It starts at
    // 0 on every run, whatever ordinals already exist.
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Set ordinals to %d custom field prototypes", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Only prototypes whose ordinal is null match, so ones numbered in an earlier batch are
        // not selected again.
        Iterable<Entity> prototypes = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("ordinal", null)), count)).toListSequence();
        for (Entity customFieldPrototype : Sequence.fromIterable(prototypes)) {
          PrimitiveAssociationSemantics.set(customFieldPrototype, "ordinal", counter.value++, Integer.class);
        }
        return QueryOperations.getSize(prototypes);
      }
    });

    // update AppliedRefactoroings
    ApplicationMetaDataImpl applicationMetaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData");
    applicationMetaData.saveAsAppliedRefactoring(this.getName(), metaDataEntity);
  }
}
