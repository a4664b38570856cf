/*
 * Turns an EnumReference into an issue by passing its value to IssueImpl.fromId as an issue id,
 * and returns null for a null reference.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;

public class IssueReferenceResolver implements EnumReferenceResolver<Entity> {
  public IssueReferenceResolver() {
  }
  public String getTypeName() {
    return "Issue";
  }
  public Entity resolve(EnumReference enumReference) {
    if (enumReference == null) {
      return null;
    }
    String issueId = enumReference.getValue();
    return IssueImpl.fromId(issueId);
  }
}
