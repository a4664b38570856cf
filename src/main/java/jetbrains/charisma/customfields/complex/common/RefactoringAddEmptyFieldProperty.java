/*
 * Runs a one-time migration that fills in empty-value settings on existing custom field data.
 * Project custom fields other than bundle ones get canBeEmpty set to true, and non-bundle defaults
 * get canHaveNullValue set to true. Project fields without a nullValueText receive "Undefined".
 * The migration then records itself by name as applied.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddEmptyFieldProperty extends Refactoring {

  @Override
  public void apply(Entity applicationMetaData) {
    // Excluding BundleProjectCustomField leaves bundle fields as they are. Every other project
    // field is allowed to be empty.
    Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("ProjectCustomField"), QueryOperations.queryGetAll("BundleProjectCustomField"))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
      }
    });
    // Bundle defaults are likewise left out, and all other defaults may hold a null value.
    Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldDefaults"), QueryOperations.queryGetAll("BundleCustomFieldDefaults"))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "canHaveNullValue", Boolean.valueOf(true), Boolean.class);
      }
    });
    // The query selects project fields whose nullValueText is unset, so existing texts are kept.
    Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new PropertyEqual("nullValueText", null))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "nullValueText", "Undefined", String.class);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
