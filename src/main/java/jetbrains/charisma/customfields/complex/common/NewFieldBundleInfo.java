/*
 * Describes a bundle that is to be created for a project custom field. The bundle entity is made
 * lazily from the current name by the supplied function and is cached until clear removes it.
 * setName keeps an already created entity's name in step. apply checks that the bundle has not
 * been removed, attaches it to the field, empties the field's default values and resets their
 * order counter, and allows the field to be empty.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NewFieldBundleInfo implements BundleInfo<Entity> {
  private Entity bundle;
  private String name;
  /**
   * Called by getBundle each time no bundle is cached, so after clear a later getBundle creates a
   * new entity.
   */
  private final _FunctionTypes._return_P1_E0<? extends Entity, ? super String> createBundle;

  public NewFieldBundleInfo(String name, _FunctionTypes._return_P1_E0<? extends Entity, ? super String> createBundle) {
    this.name = name;
    this.createBundle = createBundle;
  }
  public void clear() {
    // Deletes the created entity and forgets it. Calling clear before any creation does nothing.
    if(!(EntityOperations.equals(this.bundle, null))) {
      EntityOperations.remove(this.bundle);
      this.bundle = null;
    }
  }
  public Entity getBundle() {
    if(EntityOperations.equals(this.bundle, null)) {
      // With name "Sizes" and no cached entity, createBundle receives "Sizes" and its result is
      // kept for later calls.
      this.bundle = this.createBundle.invoke(this.name);
    }
    return this.bundle;
  }
  public String getName() {
    return this.name;
  }
  public void setName(String newName) {
    this.name = newName;
    // Before the bundle exists only the field changes, and getBundle later creates it under the
    // new name. Afterwards the entity's "name" property is updated too.
    if(!(EntityOperations.equals(this.bundle, null))) {
      PrimitiveAssociationSemantics.set(this.bundle, "name", newName, String.class);
    }
  }
  public boolean willCreateNew() {
    return true;
  }
  @SuppressWarnings("unchecked")
  public void apply(Entity projectField) throws MasterException {
    // A bundle removed elsewhere fails here, before anything is attached to the field.
    this.checkRemoved();
    final Entity field = DnqUtils.cast(projectField, "BundleProjectCustomField");
    DirectedAssociationSemantics.setToOne(field, "bundle", this.getBundle());
    (new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        // The default values are emptied and the counter that orders them is reset to 0 together.
        DirectedAssociationSemantics.clearToMany(field, "defaultValues");
        return PrimitiveAssociationSemantics.set(field, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
      }
    }).invoke();
    PrimitiveAssociationSemantics.set(field, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
  }
  public void checkRemoved() throws MasterException {
    // A bundle that was never created passes this check. Only an existing entity that has been
    // removed raises MasterException.
    if(!(EntityOperations.equals(this.bundle, null)) && EntityOperations.isRemoved(this.bundle)) {
      throw new MasterException("Bundle was removed");
    }
  }
}
