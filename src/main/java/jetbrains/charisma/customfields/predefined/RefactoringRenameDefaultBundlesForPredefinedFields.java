/*
 * Renames the five default field bundles, such as DefaultStates, to their short names, then
 * commits and records the refactoring as applied. Each old name is looked up on its own, so a
 * bundle that does not exist is simply skipped.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameDefaultBundlesForPredefinedFields extends Refactoring {

  /**
   * Keys and values pair by array position, e.g. DefaultPriorities maps to Priorities; HashMap
   * iteration gives no fixed order.
   */
  private static Map<String, String> OLD_NAMES_TO_NEW_NAMES = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(),
          new String[]{"DefaultStates", "DefaultSubsystems", "DefaultTypes",
          "DefaultVersions", "DefaultPriorities"}).withValues(new String[]{"States", "Subsystems", "Types",
          "Versions", "Priorities"});

  public RefactoringRenameDefaultBundlesForPredefinedFields() {
  }

  @Override
  public void apply(Entity metaData) {

    for (final String oldName : SetSequence.fromSet(MapSequence.fromMap(OLD_NAMES_TO_NEW_NAMES).keySet())) {
      // If several FieldBundles share the old name, only the first one is renamed.
      final Entity bundleToRename = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", oldName)));
      if (!(EntityOperations.equals(bundleToRename, null))) {
        final String newName = MapSequence.fromMap(OLD_NAMES_TO_NEW_NAMES).get(oldName);
        // The clash check looks at Bundle, not only FieldBundle: if any Bundle named States
        // already exists, DefaultStates keeps its old name.
        if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newName)))) {
          PrimitiveAssociationSemantics.set(bundleToRename, "name", newName, String.class);
        }
      }
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }
}
