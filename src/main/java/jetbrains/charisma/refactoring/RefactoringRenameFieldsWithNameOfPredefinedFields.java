/*
 * Renames custom field prototypes whose name is used by another prototype or is a predefined field
 * name. It appends "_0", "_1" and so on until the name is free. Each rename is committed at once
 * with an intermediate commit. The refactoring is then recorded as applied and committed again.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameFieldsWithNameOfPredefinedFields extends Refactoring {

  @Override
  public void apply(Entity applicationMetaData) {
    // Works over a list of all prototypes gathered before any rename.
    for (Entity cf : Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).toListSequence()) {
      String currentName = PrimitiveAssociationSemantics.<String>get(cf, "name", String.class, null);
      String newName = getUniqueNameForCustomField(currentName, cf);
      // A new name differs only when a suffix was added, so prototypes that are already unique are
      // left untouched.
      if (!(newName.equalsIgnoreCase(currentName))) {
        PrimitiveAssociationSemantics.set(cf, "name", newName, String.class);
        // Commits each rename before the next prototype's uniqueness query runs.
        DnqUtils.getCurrentTransientSession().intermediateCommit();

      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    // Commits the applied-refactoring record.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * Excludes the prototype itself from the comparison, so it does not clash with its own name.
   */
  public String getUniqueNameForCustomField(String initialName, Entity prototype) {
    int count = 0;
    String currentName = initialName;
    Iterable<Entity> prototypesToCheck = QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldPrototype"), QueryOperations.singleton(prototype));
    // Loops while another prototype has exactly this name or PredefinedField reports it as
    // predefined. For example, "State" (if predefined) gives "State_0", and if that is taken,
    // "State_1".
    while (!QueryOperations.isEmpty(QueryOperations.query(prototypesToCheck, "CustomFieldPrototype", new PropertyEqual("name", currentName))) || PredefinedField.isPredefinedFieldName(currentName)) {
      // The suffix is always added to initialName, never stacked, so "State_0" is followed by
      // "State_1" rather than "State_0_1".
      currentName = initialName + "_" + count;
      count++;
    }
    return currentName;
  }
}
