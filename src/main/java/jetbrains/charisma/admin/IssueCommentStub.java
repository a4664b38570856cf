package jetbrains.charisma.admin;

import jetbrains.exodus.database.Entity;

/**
 * A comment to import, with its author already resolved.
 */
public interface IssueCommentStub {
  Entity getAuthor();

  String getText();

  Long getCreated();

  Long getUpdated();
}
