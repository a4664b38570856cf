/*
 * Persistent-class logic for bundles whose elements are Field entities, held in the "children"
 * link and ordered by their "ordinal" property. It answers queries over those elements, copies
 * fields from another bundle by name, and moves a project's custom fields onto a copied bundle. It
 * also lists the projects and defaults records that refer to a bundle. run registers the shared
 * instance under "FieldBundle" and the static constructor looks it up there, so run must come
 * before constructor is used.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldBundleImpl<T extends Entity> extends BundleImpl {
  private static String __ENTITY_TYPE__ = "FieldBundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String name, final String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);
    return entity;
  }


  public Iterable<Entity> getSorted(final Entity bundle) {
    // Sorts ascending by ordinal, so fields come back in display order.
    return QueryOperations.query((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))), "Field", (new SortByProperty(null, "ordinal", true)));
  }

  public int getHighestOrdinal(final Entity bundle) {
    if (QueryOperations.isEmpty((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))))) {
      // Returning -1 for an empty bundle means the next appended field gets ordinal 0.
      return -1;
    }
    // Sorts descending and reads the first field's ordinal, which gives the maximum, e.g. 4 for
    // ordinals 0 to 4.
    return (Integer) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))), "Field", (new SortByProperty(null, "ordinal", false)))), "ordinal", Integer.class, null);
  }

  public boolean isEmpty(final Entity bundle) {
    return QueryOperations.isEmpty((new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))));
  }

  public long getElementsCount(final Entity bundle) {
    return AssociationSemantics.getToManySize(bundle, "children");
  }

  public Entity createCopy(final String name, final Entity entity) {
    // Rejects a missing entity with NullPointerException; past that, this base version only throws
    // UnsupportedOperationException.
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getElements(final Entity bundle) {
    return new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"));
  }

  public Entity createElement(final String name, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void replaceWithCopy(final Entity project, final Entity bundleCopy, final Entity entity) {
    // The matching fields are collected into a list before any is moved, since moving changes the
    // bundle link the query filters on.
    Sequence.fromIterable(QueryOperations.query((null), "BundleProjectCustomField", (new And((new LinkEqual("project", project)), (new LinkEqual("bundle", entity)))))).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(final Entity pcf) {
        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "BundleProjectCustomField")).moveToBundle(DnqUtils.cast(bundleCopy, "FieldBundle"), pcf);
      }
    });
  }

  public void copyValuesFrom(final Entity fromBundle, final Entity entity) {
    // A source that is not a FieldBundle leaves the target unchanged.
    if (DnqUtils._instanceOf(fromBundle, "FieldBundle")) {
      final Entity bundle = DnqUtils.cast(fromBundle, "FieldBundle");

      // Names are lower-cased, so matching against existing fields ignores case.
      final Set<String> existingNames = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "children"))).select(new ISelector<Entity, String>() {
        public String select(final Entity it) {
          return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null)).toLowerCase();
        }
      }));

      final Entity fBundle = entity;
      // Copies are appended after the current highest ordinal. If the target holds "open",
      // "closed" and "fixed" at 0 to 2 and the source holds "Open" and "Won't fix", only "Won't
      // fix" is copied, at ordinal 3.
      int ordinal = getHighestOrdinal(fBundle);
      for (Entity field : Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return !(SetSequence.fromSet(existingNames).contains(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null)).toLowerCase()));
        }
      })) {
        // The copy is made through the persistent class registered for the source field's type,
        // with the target bundle passed in.
        Entity copy = ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).createCopy(fBundle, field);
        ordinal++;
        PrimitiveAssociationSemantics.set(copy, "ordinal", Integer.valueOf(ordinal), Integer.class);
      }
    }
  }

  public Iterable<Entity> getUsages(final Entity bundle) {
    // Selects distinct projects, so a project that uses the bundle in several fields is listed
    // once.
    return QueryOperations.selectDistinct((QueryOperations.query((null), "BundleProjectCustomField", (new LinkEqual("bundle", bundle)))), "project");
  }

  public Iterable<Entity> getDefaultsUsages(final Entity bundle) {
    return QueryOperations.query((null), "BundleCustomFieldDefaults", (new LinkEqual("bundle", bundle)));
  }


  public static Entity constructor(final String name) {
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
}
