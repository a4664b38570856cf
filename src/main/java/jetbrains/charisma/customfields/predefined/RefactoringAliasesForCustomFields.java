/*
 * Copies each configured supplied field's aliases onto the "aliases" property of its prototype,
 * then records itself as applied. Fields that return null aliases are skipped, which leaves their
 * stored value unchanged.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAliasesForCustomFields extends Refactoring {
  public RefactoringAliasesForCustomFields() {
  }

  public void apply(Entity app) {
    // setFields must be called before apply.
    for (BaseSuppliedField field : ListSequence.fromList(getFields())) {
      if (field.getAliases() != null) {
        PrimitiveAssociationSemantics.set(field.getPrototype(), "aliases", field.getAliases(), String.class);
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }

  public List<BaseSuppliedField> getFields() {
    return myFields;
  }

  public void setFields(List<BaseSuppliedField> value) {
    myFields = value;
  }

  /**
   * Holds the list exactly as it was injected.
   */
  private List<BaseSuppliedField> myFields;
}
