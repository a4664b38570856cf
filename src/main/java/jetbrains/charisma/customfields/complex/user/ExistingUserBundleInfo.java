package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.database.Entity;

/**
 * A user field wizard choice of a users bundle that already exists.
 */
public class ExistingUserBundleInfo implements BundleInfo<Entity> {
  private final Entity bundle;

  public ExistingUserBundleInfo(Entity bundle) {
    this.bundle = bundle;
  }

  public String getName() {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  public Entity getBundle() {
    return bundle;
  }

  public boolean willCreateNew() {
    return false;
  }

  public void clear() {
  }

  public void checkRemoved() throws MasterException {
    if (EntityOperations.isRemoved(bundle)) {
      throw new MasterException("Bundle was removed");
    }
  }

  /**
   * Points the project's user field at the bundle; default users that the bundle does not hold are
   * dropped.
   */
  public void apply(Entity field) throws MasterException {
    checkRemoved();
    if (!EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), bundle)) {
      DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
      UserBundleInfos.dropDefaultsOutside(field, bundle);
    }
  }
}
