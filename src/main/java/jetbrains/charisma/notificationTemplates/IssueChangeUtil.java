/*
 * Helpers that pass a value or sequence through unchanged while setting a shared one-element flag
 * array when the input signals a change. This lets a caller build notification content and learn
 * in the same expression whether anything changed.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssueChangeUtil {
  /**
   * Sets hasChanges[0] to true but never back to false, so the flag acts as an OR across calls,
   * and a null array is ignored. For example, starting from {false}, an empty attachment sequence
   * leaves it false, and a non-empty link sequence then sets it to true.
   */
  public static boolean checkCondition(boolean condition, boolean[] hasChanges) {
    if (condition && hasChanges != null) {
      hasChanges[0] = true;
    }
    return condition;
  }

  public static Iterable<Entity> checkAttachmentSequence(Iterable<Entity> what, boolean[] hasChanges) {
    checkCondition(!(QueryOperations.isEmpty(what)), hasChanges);
    return what;
  }

  public static Iterable<Entity> checkIssueLinkSequence(Iterable<Entity> what, boolean[] hasChanges) {
    checkCondition(!(QueryOperations.isEmpty(what)), hasChanges);
    return what;
  }

  public static Iterable<CustomFieldChange> checkProjectCustomFieldSequence(Iterable<CustomFieldChange> what, boolean[] hasChanges) {
    checkCondition(Sequence.fromIterable(what).isNotEmpty(), hasChanges);
    return what;
  }

  /**
   * These overloads also force result[0] to false, so result must be a non-null array with at
   * least one element or the call throws.
   */
  public static Iterable<Entity> checkAttachmentSequence(Iterable<Entity> what, boolean[] hasChanges, boolean[] result) {
    checkCondition(!(QueryOperations.isEmpty(what)), hasChanges);
    result[0] = false;
    return what;
  }

  public static Iterable<Entity> checkIssueLinkSequence(Iterable<Entity> what, boolean[] hasChanges, boolean[] result) {
    checkCondition(!(QueryOperations.isEmpty(what)), hasChanges);
    result[0] = false;
    return what;
  }
}
