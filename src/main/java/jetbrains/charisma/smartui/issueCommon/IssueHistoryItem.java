/*
 * Holds one issue change: a diff string plus the attachments added and removed, kept in final
 * fields that only the constructor sets.
 */
package jetbrains.charisma.smartui.issueCommon;

import jetbrains.exodus.database.Entity;

public class IssueHistoryItem {
  public final String diff;
  public final Iterable<Entity> addedAttachments;
  public final Iterable<Entity> removedAttachments;

  public IssueHistoryItem(String diff, Iterable<Entity> addedAttachments, Iterable<Entity> removedAttachments) {
    this.diff = diff;
    this.addedAttachments = addedAttachments;
    this.removedAttachments = removedAttachments;
  }
}
