/*
 * Persistent-class logic for single bundle elements ("Field" entities). It covers creation inside
 * a bundle, the display name and colour class, renumbering, a check of whether a value may be
 * deleted, and deletion that first strips the value from every issue holding it. run registers the
 * shared instance under "Field" and the static constructor fetches it from there. canDelete and
 * deleteField both find the project custom fields that use the value's bundle and reach issue
 * values through each one's CustomFieldPrototype.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Field";

  private static final String CLASS_PREFIX = "c";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity bundle, final String name, final int ordinal, final String description, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Attaches the new field to the bundle's aggregated "children" link first, so it belongs to
    // the bundle before its properties are set.
    AggregationAssociationSemantics.setManyToOne(bundle, "children", "bundle", entity);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "ordinal", Integer.valueOf(ordinal), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "description", description, String.class);
    return entity;
  }


  public Entity createCopy(final Entity bundle, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getPresentation(final Entity field) {
    return (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }

  public void setColor(final int index, final Entity field) {
    PrimitiveAssociationSemantics.set(field, "colorIndex", Integer.valueOf(index), Integer.class);
  }

  public String getMyColor(final Entity field) {
    // An unset colorIndex counts as 0, which gives "c0".
    return getIndexColor((Integer) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, Integer.valueOf(0)));
  }

  public boolean canDelete(final Entity field) {
    // Only project fields on this bundle that are not marked as allowed to be empty can block
    // deletion.
    Iterable<Entity> notEmptyFields = QueryOperations.query((null), "BundleProjectCustomField", (new And((new LinkEqual("bundle", AssociationSemantics.getToOne(field, "bundle"))), (new UnaryNot((new PropertyEqual("canBeEmpty", Boolean.TRUE)))))));
    for (Entity projectField : Sequence.fromIterable(notEmptyFields)) {
      // Blocks deletion when this field is the sole default value, since removing it would leave a
      // field that may not be empty without a default.
      if (QueryOperations.getSize(QueryOperations.query((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(projectField, "defaultValues"))), "Field", (new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)))) == 1 && QueryOperations.contains(QueryOperations.query((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(projectField, "defaultValues"))), "Field", (new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))), field)) {
        return false;
      }
      final Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
      // Blocks deletion when any issue in the project holds this field as its only value, because
      // that issue would be left with no value.
      if (!(QueryOperations.isEmpty(Sequence.fromIterable(((BundleCustomFieldType) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype)).filterIssuesByValue((new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectField, "project"), "issues"))), prototype, field)).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValues(it, prototype)).count() == 1;
        }
      })))) {
        return false;
      }
    }
    // Applies the same sole-default check to the bundle's defaults records that may not hold a
    // null value.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable((QueryOperations.query((null), "BundleCustomFieldDefaults", (new And((new LinkEqual("bundle", AssociationSemantics.getToOne(field, "bundle"))), (new UnaryNot((new PropertyEqual("canHaveNullValue", Boolean.TRUE))))))))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return QueryOperations.getSize(QueryOperations.query((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(it, "defaultValues"))), "Field", (new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))) == 1 && QueryOperations.contains(QueryOperations.query((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(it, "defaultValues"))), "Field", (new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))), field);
      }
    })))) {
      return false;
    }
    return true;
  }


  public static Entity constructor(final Entity bundle, final String name, final int ordinal, final String description) {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, description, __ENTITY_TYPE__);
  }


  public static String getIndexColor(final int index) {
    // Index 3 gives "c3".
    return CLASS_PREFIX + index;
  }


  public static void reorder(final Iterable<Entity> fields) {
    // Renumbers from 0 in iteration order and overwrites earlier ordinals, so the order of the
    // given fields decides the result.
    int i = 0;
    for (Entity f : Sequence.fromIterable(fields)) {
      PrimitiveAssociationSemantics.set(f, "ordinal", Integer.valueOf(i++), Integer.class);
    }
  }


  public static void deleteField(final Entity value) {
    // Gives one entry per prototype that uses the value's bundle, and the list is built before any
    // issue is changed.
    Iterable<Entity> fieldsUsingValue = Sequence.fromIterable(QueryOperations.selectDistinct((QueryOperations.query((null), "BundleProjectCustomField", (new LinkEqual("bundle", AssociationSemantics.getToOne(value, "bundle"))))), "prototype")).toListSequence();
    int step = 200;
    for (Entity field : Sequence.fromIterable(fieldsUsingValue)) {
      boolean goOn = true;
      int page = 0;
      boolean multivalue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).isMultivalue(field);
      while (goOn) {
        goOn = false;
        Object filterValue = value;
        // Multi-value fields are filtered by a one-element sequence instead of the bare value.
        if (multivalue) {
          filterValue = Sequence.singleton(value);
        }
        // Each pass takes up to page + step - page, which is 200, issues from the start of the
        // filtered set. The loop repeats until a pass finds none.
        Iterable<Entity> issuesUsingValue = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).filterIssues(QueryOperations.queryGetAll("Issue"), filterValue, field), 0), page + step - page)).toListSequence();
        for (Entity issue : Sequence.fromIterable(issuesUsingValue)) {
          goOn = true;
          // Multi-value issues keep their other values and lose only this one; single-value issues
          // are set to null.
          if (multivalue) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getValues(issue, field)).subtract(Sequence.fromIterable(Sequence.singleton(value))).toListSequence(), field);
          } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).setValue(issue, null, field);
          }
        }
        // Commits each batch of up to 200 issues before the next query runs.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        page += step;
      }
    }
    // The value itself is removed only after every issue found has been updated, and the removal
    // is committed at once.
    EntityOperations.remove(value);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }
}
