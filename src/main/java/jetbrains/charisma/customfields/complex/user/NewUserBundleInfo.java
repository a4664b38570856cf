/*
 * Holds a pending new users bundle for the wizard: the name stays in memory until getBundle first
 * makes the bundle, and after that name changes are written to the stored entity. clear undoes
 * that creation, and apply links the field to the bundle, creating it if needed.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.database.Entity;

/**
 * A user field wizard choice of a new users bundle; the bundle is made on first use, with the name
 * given then.
 */
public class NewUserBundleInfo implements BundleInfo<Entity> {
  private String name;
  private Entity bundle;

  public NewUserBundleInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    // Only a bundle that has already been made gets the rename; before that, getBundle uses the
    // current name when it constructs the bundle.
    if (!EntityOperations.equals(bundle, null)) {
      PrimitiveAssociationSemantics.set(bundle, "name", name, String.class);
    }
  }

  public Entity getBundle() {
    if (EntityOperations.equals(bundle, null)) {
      bundle = UsersBundleImpl.constructor(name);
    }
    return bundle;
  }

  public boolean willCreateNew() {
    return true;
  }

  /**
   * Removes a bundle made earlier.
   */
  public void clear() {
    if (!EntityOperations.equals(bundle, null)) {
      EntityOperations.remove(bundle);
      // Reset so that a later getBundle makes a fresh bundle instead of returning the removed one.
      bundle = null;
    }
  }

  public void checkRemoved() throws MasterException {
    // A bundle not yet made counts as not removed.
    if (!EntityOperations.equals(bundle, null) && EntityOperations.isRemoved(bundle)) {
      throw new MasterException("Bundle was removed");
    }
  }

  public void apply(Entity field) throws MasterException {
    checkRemoved();
    // Both calls go through getBundle, so the second one gets the same bundle the first one
    // created.
    DirectedAssociationSemantics.setToOne(field, "bundle", getBundle());
    UserBundleInfos.dropDefaultsOutside(field, getBundle());
  }
}
