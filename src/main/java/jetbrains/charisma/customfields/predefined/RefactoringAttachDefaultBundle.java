/*
 * Requests the issue type field's prototype from its Spring bean and discards the result. It then
 * records this refactoring as applied, under its name, in the application metadata.
 */
package jetbrains.charisma.customfields.predefined;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAttachDefaultBundle extends Refactoring {
  public RefactoringAttachDefaultBundle() {
  }

  public void apply(Entity app) {
    ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getPrototype();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }
}
