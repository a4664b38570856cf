/*
 * Asks the supplied field manager bean to reapply its field order, then records this refactoring
 * as applied, under its name, in the application metadata.
 */
package jetbrains.charisma.customfields.predefined;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.SuppliedFieldManager;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCustomFieldDefaultOrder extends Refactoring {
  public RefactoringCustomFieldDefaultOrder() {
  }

  /**
   * Reordering runs before the record is saved, so an exception during it leaves the refactoring
   * unrecorded.
   */
  public void apply(Entity app) {
    ((SuppliedFieldManager) ServiceLocator.getBean("suppliedFieldManager")).reApplyOrder();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }
}
