/*
 * Persistent class for "CustomFieldDefaults" entities. New entities start with canHaveNullValue
 * set to true, and apply copies the defaults onto a project custom field. A before-flush trigger
 * requires that, when the prototype is auto-attached and the defaults forbid null, there is a
 * non-null default. Presentation, non-null default detection and cloning are stubs that throw
 * unless the registered instance overrides them, so the flush check depends on hasNonNullDefault
 * being overridden.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldDefaultsImpl extends BasePersistentClassImpl {


  private static String __ENTITY_TYPE__ = "CustomFieldDefaults";

  public CustomFieldDefaultsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity r = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(r, "canHaveNullValue", true, Boolean.class);
    return r;
  }

  public void executeBeforeFlushTrigger(Entity cfd) {
    super.executeBeforeFlushTrigger(cfd);
    // Only prototypes with autoAttached true are checked; an unset flag reads as false.
    if (true == (boolean) ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cfd, "prototype"), "autoAttached", Boolean.class, false))) {
      // !true is false, so this branch runs when canHaveNullValue is false; an unset value reads
      // as true and skips the check. Example: autoAttached true, canHaveNullValue false and
      // hasNonNullDefault false lead to the exception.
      if (!true == (boolean) ((Boolean) PrimitiveAssociationSemantics.get(cfd, "canHaveNullValue", Boolean.class, true))) {
        if (!hasNonNullDefault(cfd)) {
          // A removed entity is not attached to the inner exception. Otherwise the entity is
          // passed along as a TransientEntity.
          throw EntityOperations.isRemoved(cfd) ? new ConstraintsValidationException(new UserConstraintValidationException("You should set non null defaults")) : new ConstraintsValidationException(new UserConstraintValidationException("You should set non null defaults", (TransientEntity) cfd));
        }
      }
    }
  }

  public void apply(Entity projectCustomField, Entity this_cfd) {
    // canHaveNullValue maps to canBeEmpty, and an unset value reads as true.
    PrimitiveAssociationSemantics.set(projectCustomField, "canBeEmpty", (Boolean) PrimitiveAssociationSemantics.get(this_cfd, "canHaveNullValue", Boolean.class, true), Boolean.class);
    // nullValueText is copied only when it is set, so a project field keeps its own text when the
    // defaults have none.
    if ((String) PrimitiveAssociationSemantics.get(this_cfd, "nullValueText", String.class, null) != null) {
      PrimitiveAssociationSemantics.set(projectCustomField, "nullValueText", (String) PrimitiveAssociationSemantics.get(this_cfd, "nullValueText", String.class, null), String.class);
    }
  }

  public String getPresentation(Entity this_cfd) {
    if (EntityOperations.equals(this_cfd, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean hasNonNullDefault(Entity this_cfd) {
    if (EntityOperations.equals(this_cfd, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Entity clone(Entity prototype, Entity this_cfd) {
    if (EntityOperations.equals(this_cfd, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Looks up the instance that run registered under the type name and creates the entity through
   * it.
   */
  public static Entity constructor() {
    return ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, "CustomFieldDefaults"))._constructor(__ENTITY_TYPE__);
  }

}
