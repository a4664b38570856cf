/*
 * Implements a project custom field whose values come from a linked bundle of value entities,
 * together with an ordered list of default values. Before each flush it checks that a bundle is
 * set and that every default value belongs to it. When an issue moves to another project, or the
 * field is switched to another bundle, issue values are mapped across by name. Default order is
 * held in an integer counter on the field plus an order property on each value: setDefaultValues
 * writes both, and getDefaultValues, clone and the flush check read the values back sorted by the
 * per-value property.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleProjectCustomFieldImpl extends ProjectCustomFieldImpl {

  /**
   * Type key used for three things: run() registers the instance under it, the static constructor
   * looks the instance up by it, and it is passed on to super._constructor.
   */
  private static String __ENTITY_TYPE__ = "BundleProjectCustomField";
  /**
   * Key of the single additional parameter: its value is a bundle name, read by
   * setAdditionalParameters and emitted by getAdditionalParameters.
   */
  private static final String BUNDLE_PARAM = "bundle";

  public BundleProjectCustomFieldImpl() {
    super();
  }

  @Override
  public void run() {
    // The static constructor fetches its instance through this registration, so run() must happen
    // before any field of this type is constructed.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(final Entity project, final Entity prototype, final String __ENTITY_TYPE__) {
    Entity entity = super._constructor(project, prototype, __ENTITY_TYPE__);
    return entity;
  }

  public static Entity constructor(final Entity project, final Entity prototype) {
    // Static entry point: it resolves the registered instance and delegates to it, so overrides of
    // _constructor take effect.
    return ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity bundle) {
    super.executeBeforeFlushTrigger(bundle);
    if (EntityOperations.equals(AssociationSemantics.getToOne(bundle, "bundle"), null)) {
      // Every throw in this class follows this pattern: if the entity is already removed, the
      // exception does not carry it; otherwise it carries the entity as a TransientEntity.
      throw (EntityOperations.isRemoved(bundle) ?
        new ConstraintsValidationException(new UserConstraintValidationException("No bundle")) :
        new ConstraintsValidationException(new UserConstraintValidationException("No bundle", (TransientEntity) bundle))
      );
    }
    // Fails when a default value is not a child of the bundle. For example, defaults [High, Low]
    // with bundle children [High, Normal] fail, and the message lists only the missing names, here
    // "Low", which exclude computes as the defaults minus the children.
    if (!(Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(bundle, "bundle"), "children"))).containsSequence(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)))))) {
      throw (EntityOperations.isRemoved(bundle) ?
        new ConstraintsValidationException(new UserConstraintValidationException("Wrong default values for field [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bundle, "prototype"), "name", String.class, null) + " ]. Bundle [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bundle, "bundle"), "name", String.class, null) + " ] doesn't contain values [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "defaultValues")), new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(bundle, "bundle"), "children")))).select(new ISelector<Entity, String>() {
          public String select(Entity e) {
            return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);
          }
        }), ", ") + " ]")) :
        new ConstraintsValidationException(new UserConstraintValidationException("Wrong default values for field [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bundle, "prototype"), "name", String.class, null) + " ]. Bundle [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bundle, "bundle"), "name", String.class, null) + " ] doesn't contain values [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "defaultValues")), new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(bundle, "bundle"), "children")))).select(new ISelector<Entity, String>() {
          public String select(Entity e) {
            return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);
          }
        }), ", ") + " ]", (TransientEntity) bundle))
      );
    }
    // Default-value processing runs only after both checks above have passed.
    processDefaultValuesChange(bundle);
  }

  @Override
  protected boolean canMoveValue(final Entity project, final Entity bundle) {
    if (!super.canMoveValue(project, bundle)) {
      return false;
    }
    // Finds the target project's first field with the same prototype; the cast yields null if
    // there is none.
    Entity thatField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(bundle, "prototype")))), "BundleProjectCustomField");
    // A value can be moved as-is only when the target project has such a field and it points at
    // the very same bundle entity. Sharing a prototype alone is not enough.
    return !EntityOperations.equals(thatField, null) && EntityOperations.equals(AssociationSemantics.getToOne(bundle, "bundle"), AssociationSemantics.getToOne(thatField, "bundle"));
  }

  @Override
  public void moveValue(final Entity issue, final Entity project, final Entity bundle) {
    // When canMoveValue is true, nothing is done and the issue keeps its value entities unchanged.
    if (!((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bundle, "BundleProjectCustomField")).canMoveValue(project, bundle)) {
      Entity newBundleField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(bundle, "prototype")))), "BundleProjectCustomField");
      // If the target project has no field with this prototype, the else branch sets the issue's
      // values to an empty list.
      if (!EntityOperations.equals(newBundleField, null)) {
        // Values are matched by name because the two bundles hold different entities. This reads
        // the issue's current value names through the prototype.
        final Iterable<String> oldValueNames = Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(bundle, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(bundle, "prototype"))).select(new ISelector<Object, String>() {
          public String select(Object e) {
            return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(e, "Field"), "name", String.class, null);
          }
        });
        // Keeps the new bundle's children whose names occur in the old values. For example, old
        // values [Critical, Major] and new children [Major, Minor] give [Major].
        Iterable<Object> newValues = Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(newBundleField, "bundle"), "children"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity e) {
            return Sequence.fromIterable(oldValueNames).contains((String) PrimitiveAssociationSemantics.get(e, "name", String.class, null));
          }
        }).select(new ISelector<Entity, Object>() {
          public Object select(Entity e) {
            return e;
          }
        });
        // If nothing matched and the target field may not be empty, the issue takes the target
        // field's defaults. Otherwise it takes the matches, which may be an empty list when empty
        // is allowed.
        if (!((Boolean) PrimitiveAssociationSemantics.get(newBundleField, "canBeEmpty", Boolean.class, null)) && !(Sequence.fromIterable(newValues).isNotEmpty())) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(bundle, "prototype"), "CustomFieldPrototype")).setValues(issue, ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newBundleField, "BundleProjectCustomField")).getDefaultValues(newBundleField), AssociationSemantics.getToOne(bundle, "prototype"));
        } else {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(bundle, "prototype"), "CustomFieldPrototype")).setValues(issue, newValues, AssociationSemantics.getToOne(bundle, "prototype"));
        }
      } else {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(bundle, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.<Object>emptyList()), AssociationSemantics.getToOne(bundle, "prototype"));
      }
    }
  }

  @Override
  public Object createValueFromString(final String stringValue, final Entity field) {
    // Looks up the bundle child whose name equals the string exactly. If several children share
    // the name, the first is taken.
    Entity createdValue = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children")), "Field", new PropertyEqual("name", stringValue)));
    if (EntityOperations.equals(createdValue, null)) {
      // An unmatched string that equals the field's nullValueText, ignoring case, means "no
      // value". For example, with nullValueText "Unassigned", the input "unassigned" returns null
      // instead of throwing.
      if (((String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null)).equalsIgnoreCase(stringValue)) {
        return null;
      }
      throw (EntityOperations.isRemoved(field) ?
        new ConstraintsValidationException(new UserConstraintValidationException("Can't create value from string [" + stringValue + "] for field [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null) + "]")) :
        new ConstraintsValidationException(new UserConstraintValidationException("Can't create value from string [" + stringValue + "] for field [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null) + "]", (TransientEntity) field))
      );
    }
    return createdValue;
  }

  public void setDefaultValues(final Iterable<Entity> values, final Entity entity) {
    (new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        // Clearing the link and resetting the order counter to 0 restarts numbering for the values
        // added below.
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
      }
    }).invoke();
    Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity value) {
        (new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = value;
            DirectedAssociationSemantics.createToMany(entity, "defaultValues", addend);
            // Each added value raises the field's counter by 256 and stores the new counter on the
            // value. Three values therefore get orders 256, 512 and 768, which keeps the iteration
            // order of the input.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
          }
        }).invoke();
      }
    });
  }

  @Override
  public Iterable<Object> getDefaultValues(final Entity entity) {
    // Returns the defaults sorted ascending by their stored order, so the list comes back in the
    // order setDefaultValues was given.
    return Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, Object>() {
      public Object select(Entity e) {
        return e;
      }
    });
  }

  @Override
  public void setAdditionalParameters(final Map<String, String> parameters, final Entity entity) {
    // A missing key gives null, which takes the else branch: an existing bundle is kept, but a
    // field with no bundle is rejected.
    String bundleName = MapSequence.fromMap(parameters).get(BundleProjectCustomFieldImpl.BUNDLE_PARAM);
    if (bundleName != null) {
      Entity selectedBundle = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", bundleName)));
      // Changing bundles clears the defaults and allows emptiness. Otherwise the old defaults
      // would fail the flush check, since they are not children of the new bundle.
      if (!EntityOperations.equals(selectedBundle, AssociationSemantics.getToOne(entity, "bundle"))) {
        (new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
            return PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
          }
        }).invoke();
        PrimitiveAssociationSemantics.set(entity, "canBeEmpty", true, Boolean.class);
      }
      // This check runs after the defaults may already have been cleared, because the lookup
      // result was compared to the current bundle first.
      if (EntityOperations.equals(selectedBundle, null)) {
        throw (EntityOperations.isRemoved(entity) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]", (TransientEntity) entity))
        );
      }
      DirectedAssociationSemantics.setToOne(entity, "bundle", selectedBundle);
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      // No parameter and no current bundle means the field would fail the flush check anyway, so
      // it is rejected here.
      throw (EntityOperations.isRemoved(entity) ?
        new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BundleProjectCustomFieldImpl.BUNDLE_PARAM + "] is required")) :
        new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BundleProjectCustomFieldImpl.BUNDLE_PARAM + "] is required", (TransientEntity) entity))
      );
    }
  }

  @Override
  public Map<String, String> getAdditionalParameters(final Entity entity) {
    // Produces a map with the single key "bundle", holding the current bundle's name.
    return MapSequence.<String, String>fromMapAndKeysArray(new HashMap<String, String>(), new String[]{BundleProjectCustomFieldImpl.BUNDLE_PARAM}).<String>withValues(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)});
  }

  @Override
  public Entity getBundle(final Entity entity) {
    return AssociationSemantics.getToOne(entity, "bundle");
  }

  @Override
  protected void clearDefaults(final Entity entity) {
    (new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        // Same clearing as in setDefaultValues: the link is emptied and the order counter goes
        // back to 0.
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
      }
    }).invoke();
  }

  public boolean canMoveToBundle(final Entity bundle, final Entity entity) {
    // Values are compared by name, since a different bundle holds different entities. The move is
    // allowed if the field may be empty, or if at least one default's name exists in the target
    // bundle.
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null) || Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))).select(new ISelector<Entity, String>() {
      public String select(Entity e) {
        return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);
      }
    }).distinct().intersect(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, String>() {
      public String select(Entity e) {
        return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);
      }
    }).distinct()).isNotEmpty();
  }

  public void moveToBundle(final Entity newBundle, final Entity entity) {
    // The current thread is registered with the rule engine for the whole move, and the finally
    // block always unregisters it, even when an exception is thrown.
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      DirectedAssociationSemantics.setToOne(entity, "bundle", newBundle);

      // New defaults are the old default names that also exist in the new bundle, each resolved to
      // the first child of newBundle with that name. Note that the "bundle" link was already
      // switched on the line above.
      Iterable<Entity> newDefaults = Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"))).select(new ISelector<Entity, String>() {
        public String select(Entity e) {
          return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);
        }
      }).distinct().intersect(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, String>() {
        public String select(Entity e) {
          return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);
        }
      }).distinct()).select(new ISelector<String, Entity>() {
        public Entity select(String name) {
          return QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(newBundle, "children")), "Field", new PropertyEqual("name", name)));
        }
      }).toListSequence();
      // newDefaults was materialized with toListSequence. That matters because it reads
      // defaultValues, and setDefaultValues clears that link before adding the new values.
      setDefaultValues(newDefaults, entity);

      // This commit flushes the bundle switch and the new defaults, so the before-flush check runs
      // before any issue is touched.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      boolean goon = true;
      int counter = 0;
      while (goon) {
        goon = false;
        // Takes batches of 100 issues; counter + 100 - counter is always 100. With 250 issues the
        // skips are 0, 100 and 200 (the last batch has 50), then skip 250 returns nothing and the
        // loop ends.
        Iterable<Entity> issues = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues")), counter), counter + 100 - counter)).toListSequence();
        for (Entity issue : Sequence.fromIterable(issues)) {
          // The old value names are materialized before setValues overwrites the issue's values
          // below.
          final Iterable<String> oldValueNames = Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, String>() {
            public String select(Object e) {
              return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(e, "Field"), "name", String.class, null);
            }
          }).toListSequence();
          Iterable<Object> newValues = Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity e) {
              return Sequence.fromIterable(oldValueNames).contains((String) PrimitiveAssociationSemantics.get(e, "name", String.class, null));
            }
          }).select(new ISelector<Entity, Object>() {
            public Object select(Entity e) {
              return e;
            }
          });
          // An issue with no match takes the field's defaults, which by now point into the new
          // bundle, unless the field may be empty.
          if (Sequence.fromIterable(newValues).isEmpty() && !((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null))) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, getDefaultValues(entity), AssociationSemantics.getToOne(entity, "prototype"));
          } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, newValues, AssociationSemantics.getToOne(entity, "prototype"));
          }
          // counter counts every issue processed and so becomes the next skip offset. goon stays
          // true only while a batch returns at least one issue.
          counter++;
          goon = true;
        }
        // Committing after each batch flushes the changes made to those issues before the next
        // batch is read.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  @Override
  public Entity clone(final Entity prototype, final Entity source) {
    Entity target = DnqUtils.cast(super.clone(prototype, source), "BundleProjectCustomField");
    // The copy shares the source's bundle entity rather than copying it. It then receives the
    // source's defaults in sorted order, renumbered from 256 by setDefaultValues.
    DirectedAssociationSemantics.setToOne(target, "bundle", AssociationSemantics.getToOne(source, "bundle"));
    ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(target, "BundleProjectCustomField")).setDefaultValues(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(source, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)), target);
    return target;
  }

  @Override
  protected boolean shouldUpdateDefaultValues(final Entity bundle) {
    // Defaults need processing for a new entity, or when the defaultValues link has changed in the
    // current transaction.
    return EntityOperations.isNew(bundle) || EntityOperations.hasChanges((TransientEntity) bundle, "defaultValues");
  }

}
