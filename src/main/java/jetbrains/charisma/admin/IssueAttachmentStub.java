package jetbrains.charisma.admin;

import jetbrains.exodus.database.Entity;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * An uploaded file to attach to an existing issue.
 */
public interface IssueAttachmentStub {
  Long getCreated();

  Entity getPermittedGroup();

  Entity getAuthor();

  DiskFileItem getFile();

  Entity getIssue();
}
