/*
 * Points every custom field prototype whose typeName is the BuildFieldType class name at the
 * SingleBuildFieldType class instead, commits, and then records the refactoring as applied.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameBuildFieldType extends Refactoring {

  public RefactoringRenameBuildFieldType() {
  }

  @Override
  public void apply(Entity metaData) {
    Iterable<Entity> toEdit = QueryOperations.query("CustomFieldPrototype", new PropertyEqual("typeName", "jetbrains.charisma.customfields.complex.build.BuildFieldType"));
    for (final Entity prototype : toEdit) {

      // Only the stored type name string changes; prototypes that use another type are not matched
      // by the query and stay as they are.
      PrimitiveAssociationSemantics.set(prototype, "typeName", "jetbrains.charisma.customfields.complex.build.SingleBuildFieldType");
    }

    // The renames are committed before the applied mark is written.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

}
