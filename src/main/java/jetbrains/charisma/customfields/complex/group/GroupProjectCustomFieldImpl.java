/*
 * Implements the project-level settings of a user-group custom field, mainly its ordered list of
 * default groups and conversion between a group and its name. Default groups live in the to-many
 * "defaultValues" link, and each linked group carries an element-order number taken from a
 * per-field counter that grows by 256 per added group. setDefaultValues, clone and
 * getDefaultValue(s) all read or write that link and counter, so they must agree on the same
 * property names. The static constructor looks up the instance that run registered for
 * "GroupProjectCustomField", so run has to be called before constructor.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GroupProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  private static String __ENTITY_TYPE__ = "GroupProjectCustomField";

  /**
   * Registers this object as the persistent class for "GroupProjectCustomField"; the static
   * constructor and other DnqUtils lookups by that type name retrieve it from there.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity project, final Entity prototype, String _entityType_) {
    Entity entity = super._constructor(project, prototype, _entityType_);
    return entity;
  }

  /**
   * The superclass trigger runs first, then default-value changes are processed before the entity
   * is flushed.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    this.processDefaultValuesChange(entity);
  }

  /**
   * Returns the group's "name" property, passing "All Users" as the fallback argument of the
   * property read.
   */
  public String createStringFromValue(Object value, final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(value, "UserGroup"), "name", String.class, "All Users");
  }

  /**
   * Resolves text to a group in three steps: a group whose name equals the text, otherwise null
   * when the text matches the field's "nullValueText" ignoring case, otherwise a validation
   * failure.
   */
  public Object createValueFromString(String value, final Entity entity) {
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", (new PropertyEqual("name", value))));
    if (!(EntityOperations.equals(group, null))) {
      return group;
    }
    if (((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null)).equalsIgnoreCase(value)) {
      return null;
    }
    // A removed field entity is not passed to the inner validation exception; only a live one is
    // cast to TransientEntity and attached.
    throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't create value!")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't create value!", (TransientEntity) entity));
  }

  /**
   * Empties the default list and resets the order counter to 0, so the next added default receives
   * order 256.
   */
  protected void clearDefaults(Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_GroupProjectCustomField_defaultValues", 0, Integer.class);
      }

    }.invoke();
  }

  /**
   * Defaults are read sorted by ascending element order. An empty list gives null, a multi-value
   * prototype gives the whole sorted sequence, and a single-value prototype gives only its
   * lowest-ordered group.
   */
  public Object getDefaultValue(Entity entity) {
    if (QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "defaultValues")), "UserGroup", (new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))))) {
      return null;
    }
    if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.<Entity>getToOne(entity, "prototype"))) {
      return QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "defaultValues")), "UserGroup", (new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)));
    }
    return QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "defaultValues")), "UserGroup", (new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))));
  }

  /**
   * Replaces the defaults in the given iteration order: the list and counter are cleared first,
   * then each group is linked and numbered.
   */
  public void setDefaultValues(Iterable<Entity> newDefaultValues, final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_GroupProjectCustomField_defaultValues", 0, Integer.class);
      }

    }.invoke();
    Sequence.fromIterable(newDefaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            final Entity addend = item;
            DirectedAssociationSemantics.createToMany(entity, "defaultValues", addend);
            // The inner set stores counter+256 on the field and its result becomes the group's
            // element order; for groups A, B and C this gives 256, 512 and 768, which is the order
            // later sorts use.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(entity, "_int_association_order_GroupProjectCustomField_defaultValues", (((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null))) + ((256)), Integer.class), Integer.class);
          }

        }.invoke();
      }

    });
  }

  /**
   * A single-value prototype yields a one-element sequence holding the lowest-ordered default;
   * otherwise all defaults are returned in order, widened to Object.
   */
  public Iterable<Object> getDefaultValues(final Entity entity) {
    if (!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.<Entity>getToOne(entity, "prototype")))) {
      return Sequence.<Object>singleton(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "defaultValues")), "UserGroup", (new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))));
    }
    return Sequence.<Entity>fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "defaultValues")), "UserGroup", (new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }

    });
  }

  /**
   * Copies the default groups onto the clone in the source's order, numbering them from the
   * clone's own counter in the same 256-step way as setDefaultValues.
   */
  public Entity clone(Entity prototype, final Entity entity) {
    final Entity newField = DnqUtils.cast(super.clone(prototype, entity), "GroupProjectCustomField");
    Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "defaultValues")), "UserGroup", (new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            final Entity addend = item;
            DirectedAssociationSemantics.createToMany(newField, "defaultValues", addend);
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(newField, "_int_association_order_GroupProjectCustomField_defaultValues", (((Integer) PrimitiveAssociationSemantics.get(newField, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null))) + ((256)), Integer.class), Integer.class);
          }

        }.invoke();
      }

    });
    return newField;
  }

  /**
   * True for a field not yet saved or one whose "defaultValues" link changed in the current
   * transaction.
   */
  protected boolean shouldUpdateDefaultValues(Entity entity) {
    return EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "defaultValues");
  }

  /**
   * Creates a field through the instance registered by run, using "GroupProjectCustomField" as the
   * entity type.
   */
  public static Entity constructor(Entity project, Entity prototype) {
    return ((GroupProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }
}
