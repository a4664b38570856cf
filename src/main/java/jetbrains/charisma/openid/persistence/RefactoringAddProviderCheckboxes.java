/*
 * Data migration that enables the first five OpenID provider descriptors in the global OpenID
 * settings, then records itself as applied on the given entity.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddProviderCheckboxes extends Refactoring {
  /**
   * Same text that getName returns; it is the key passed to saveAsAppliedRefactoring.
   */
  private static final String ORIGINAL_FQ_NAME = "jetbrains.charisma.openid.persistence: add 5 default checkboxes to selected openid providers list";

  public RefactoringAddProviderCheckboxes() {
  }

  public String getName() {
    return "jetbrains.charisma.openid.persistence: add 5 default checkboxes to selected openid providers list";
  }

  public void apply(Entity applyOnEntity) {
    Entity settings = OpenIdSettingsImpl.getGlobal();

    // Links descriptors for indices 0 through 4, so five links in all. getOrCreate means a missing
    // descriptor is created first.
    for(int i = 0; i < 5; ++i) {
      DirectedAssociationSemantics.createToMany(settings, "enabledDescriptors", OpenIdProviderDescriptorImpl.getOrCreate(i));
    }

    ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(applyOnEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(ORIGINAL_FQ_NAME, applyOnEntity);
  }
}
