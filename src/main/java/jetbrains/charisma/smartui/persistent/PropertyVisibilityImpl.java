/*
 * Implements the PropertyVisibility persistent class: which fields are shown. Predefined fields
 * are bits in an integer "mask". Custom field prototypes use two link sets read against each
 * prototype's defaultVisibility: "hiddenFields" for prototypes visible by default, and
 * "shownFields" for prototypes hidden by default. New entities start from resetVisibility. edit
 * builds a temporary instance whose custom-field visibility follows which of the issue's project
 * fields are write-accessible for that issue.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings({"NullableProblems", "UnusedDeclaration"})
public class PropertyVisibilityImpl extends BasePersistentClassImpl {

  public PropertyVisibilityImpl() {
    super();

  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__,this);

  }

  // Every new entity starts from the reset defaults.
  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    resetVisibility(entity);
    return entity;
  }

  public boolean isVisible(int mask, final Entity entity) {
    // True when any bit of mask is set in the stored value. Example: stored 0b101 with mask 0b100
    // gives true; with mask 0b010 it gives false.
    return (PrimitiveAssociationSemantics.<Integer>get(entity, "mask", Integer.class, null) & mask) != 0;
  }

  public void setVisible(int mask, boolean value, final Entity entity) {
    if (value) {
      // OR sets the mask bits; the else branch clears them with AND-NOT. Example: stored 5 with
      // mask 4 set to false gives 1.
      PrimitiveAssociationSemantics.set(entity, "mask", (PrimitiveAssociationSemantics.<Integer>get(entity, "mask", Integer.class, null) | mask), Integer.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "mask", (PrimitiveAssociationSemantics.<Integer>get(entity, "mask", Integer.class, null) & ~(mask)), Integer.class);
    }
  }

  public boolean isVisible(final Entity customFieldPrototype, final Entity entity) {
    // Only the set that matches the default is read. A default-visible prototype is visible unless
    // listed in hiddenFields; a default-hidden one is visible only if listed in shownFields.
    return (PrimitiveAssociationSemantics.<Boolean>get(customFieldPrototype, "defaultVisibility", Boolean.class, null) ? !(QueryOperations.contains(new StaticTypedIterableDecorator("CustomFieldPrototype", AssociationSemantics.<Entity>getToMany(entity, "hiddenFields")), customFieldPrototype)) : QueryOperations.contains(new StaticTypedIterableDecorator("CustomFieldPrototype", AssociationSemantics.<Entity>getToMany(entity, "shownFields")), customFieldPrototype));
  }

  public void setVisible(final Entity customFieldPrototype, boolean value, final Entity entity) {
    // Mirrors isVisible, so each set only ever holds exceptions to a prototype's default.
    if (PrimitiveAssociationSemantics.<Boolean>get(customFieldPrototype, "defaultVisibility", Boolean.class, null)) {
      if (value) {
        DirectedAssociationSemantics.removeToMany(entity, "hiddenFields", customFieldPrototype);
      } else {
        DirectedAssociationSemantics.createToMany(entity, "hiddenFields", customFieldPrototype);
      }
    } else if (value) {
      DirectedAssociationSemantics.createToMany(entity, "shownFields", customFieldPrototype);
    } else {
      DirectedAssociationSemantics.removeToMany(entity, "shownFields", customFieldPrototype);
    }
  }

  public void resetVisibility(final Entity entity) {
    // The mask is zeroed first so that only the bits PredefinedField then turns on for BY,
    // COMMENTS and TAG remain. Clearing both sets returns every custom field to its default.
    PrimitiveAssociationSemantics.set(entity, "mask", 0, Integer.class);
    PredefinedField.BY.setVisible(entity, true);
    PredefinedField.COMMENTS.setVisible(entity, true);
    PredefinedField.TAG.setVisible(entity, true);
    DirectedAssociationSemantics.clearToMany(entity, "hiddenFields");
    DirectedAssociationSemantics.clearToMany(entity, "shownFields");
  }

  public static Entity constructor() {
    return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity edit(final Entity issue) {
    // The constructor has already applied resetVisibility; the entity is then marked temporary.
    final Entity propertyVisibility = new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity __entity__ = PropertyVisibilityImpl.constructor();
        __entity__.markAsTemporary();
        return __entity__;
      }
    }.invoke();
    // BY and COMMENTS are switched off, while TAG stays visible from the reset.
    PredefinedField.BY.setVisible(propertyVisibility, false);
    PredefinedField.COMMENTS.setVisible(propertyVisibility, false);
    // Walks the project's fields in sorted order, using write accessibility for this issue as the
    // target visibility. A prototype is changed only when its current visibility differs, so the
    // link sets record only departures from the defaults.
    for (Entity field : Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.<Entity>getToOne(issue, "project")))) {
      boolean visible = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(issue, field);
      if (((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).isVisible(AssociationSemantics.<Entity>getToOne(field, "prototype"), propertyVisibility) != visible) {
        ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).setVisible(AssociationSemantics.<Entity>getToOne(field, "prototype"), visible, propertyVisibility);
      }
    }
    return propertyVisibility;
  }


  private static String __ENTITY_TYPE__ = "PropertyVisibility";
}
