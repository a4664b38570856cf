/*
 * Wraps a bundle that already exists, so applying it never creates one; it only relinks a project
 * custom field to this bundle. clear has nothing to reset. apply and checkRemoved both fail with
 * MasterException once the bundle has been removed.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExistingFieldBundleInfo implements BundleInfo<Entity> {
  private final Entity bundle;

  public ExistingFieldBundleInfo(final Entity bundle) {
    this.bundle = bundle;
  }

  public void clear() {
  }

  public Entity getBundle() {
    return bundle;
  }

  public String getName() {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  public boolean willCreateNew() {
    return false;
  }

  public void apply(final Entity projectField) throws MasterException {
    checkRemoved();
    final Entity field = DnqUtils.cast(projectField, "BundleProjectCustomField");
    // Nothing changes when the field already points at this bundle, so its defaults survive.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), bundle))) {
      DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
      // The old defaults belong to the previous bundle. They are cleared, their order counter is
      // reset to 0, and the field is allowed to be empty.
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
      (new _FunctionTypes._return_P0_E0<Comparable>() {
        public Comparable invoke() {
          DirectedAssociationSemantics.clearToMany(field, "defaultValues");
          return PrimitiveAssociationSemantics.set(field, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
        }
      }).invoke();
    }
  }

  public void checkRemoved() throws MasterException {
    if (EntityOperations.isRemoved(bundle)) {
      throw new MasterException("Bundle was removed");
    }
  }
}
