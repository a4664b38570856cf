/*
 * Runs a one-time data migration that deletes custom field defaults that do not fit the field's
 * type. It makes three passes over all custom field prototypes. Simple-typed fields lose any
 * defaults they have. User-typed fields lose defaults that are not UserCustomFieldDefaults, and
 * bundle-typed fields lose defaults that are not BundleCustomFieldDefaults; both also get
 * "autoAttached" turned off. The migration then records itself by name as applied in the
 * application metadata.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefacrotingRemoveIncorrectCustomFieldDefaults extends Refactoring {

  @Override
  public void apply(final Entity applicationMetaData) {
    // Simple-typed fields keep no defaults entity at all, so any attached one is removed.
    Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        // The type check goes through the prototype's persistent class, and only prototypes with a
        // non-null "defaults" link are picked.
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).getType(it) instanceof SimpleCustomFieldType && !(EntityOperations.equals(AssociationSemantics.getToOne(it, "defaults"), null));
      }
    }).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        EntityOperations.remove(AssociationSemantics.getToOne(it, "defaults"));
      }
    });
    // For user-typed fields, only defaults of the matching kind survive.
    Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).getType(it) instanceof UserFieldType && !(EntityOperations.equals(AssociationSemantics.getToOne(it, "defaults"), null)) && !(DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "defaults"), "UserCustomFieldDefaults"));
      }
    }).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        // autoAttached is switched off as the defaults go away, so the field is no longer marked
        // for automatic attachment once it has no defaults.
        PrimitiveAssociationSemantics.set(it, "autoAttached", Boolean.valueOf(false), Boolean.class);
        EntityOperations.remove(AssociationSemantics.getToOne(it, "defaults"));
      }
    });
    // Same rule for bundle-typed fields, where only BundleCustomFieldDefaults are kept.
    Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).getType(it) instanceof BundleCustomFieldType && !(EntityOperations.equals(AssociationSemantics.getToOne(it, "defaults"), null)) && !(DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "defaults"), "BundleCustomFieldDefaults"));
      }
    }).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "autoAttached", Boolean.valueOf(false), Boolean.class);
        EntityOperations.remove(AssociationSemantics.getToOne(it, "defaults"));
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
