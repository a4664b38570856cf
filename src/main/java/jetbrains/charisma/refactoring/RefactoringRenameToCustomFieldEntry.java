/*
 * Renames the entity type CustomFieldImplementation to CustomFieldEntry if it exists, and always
 * records the refactoring as applied under a fixed name.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameToCustomFieldEntry extends Refactoring {
  private static final String NAME = "Rename CustomFieldImplementation -> CustomFieldEntry";

  /**
   * Returns a fixed literal, the same text passed to saveAsAppliedRefactoring in apply.
   */
  public String getName() {
    return "Rename CustomFieldImplementation -> CustomFieldEntry";
  }

  public void apply(Entity applicationMetaData) {
    // The rename happens only when the old type is present; otherwise only the applied record is
    // written.
    if (((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).entityTypeExists("CustomFieldImplementation")) {
      ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).renameEntityTypeRefactoring("CustomFieldImplementation", "CustomFieldEntry");
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring("Rename CustomFieldImplementation -> CustomFieldEntry", applicationMetaData);
  }
}
