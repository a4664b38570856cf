/*
 * Compares one project custom field between two issue states, prev and next, and decides whether
 * the difference is worth showing. Raw values are obtained through the field's prototype. If the
 * prototype considers them equal, the change is trivial and both presentations stay null.
 * Otherwise full presentations are built for the non-null values, and nonTrivial is true only when
 * those strings differ. All fields are final and package-private.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldChange {
  final Entity field;
  final Object prevValue;
  final Object nextValue;
  final boolean nonTrivial;
  final String prevPresentation;
  final String nextPresentation;

  public CustomFieldChange(Entity field, Entity prev, Entity next) {
    this.field = field;
    // Both values are read through the same prototype entity, once for prev and once for next.
    prevValue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(prev, AssociationSemantics.getToOne(field, "prototype"));
    nextValue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(next, AssociationSemantics.getToOne(field, "prototype"));
    if (CustomFieldPrototypeImpl.equals(prevValue, nextValue)) {
      nonTrivial = false;
      nextPresentation = null;
      prevPresentation = null;
    } else {
      // A null value keeps a null presentation rather than asking the field for one.
      prevPresentation = (prevValue == null ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getFullValuePresentation(prev, field));
      nextPresentation = (nextValue == null ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getFullValuePresentation(next, field));
      // Values can differ while their presentations match. For example, two distinct values that
      // both present as "Open" give nonTrivial false.
      nonTrivial = notEquals(prevPresentation, nextPresentation);
    }
  }

  /**
   * Null-safe inequality: both null gives false, exactly one null gives true, and otherwise it
   * returns the negation of equals.
   */
  private static boolean notEquals(Object left, Object right) {
    return left != null ? !(left.equals(right)) : left != right;
  }
}
