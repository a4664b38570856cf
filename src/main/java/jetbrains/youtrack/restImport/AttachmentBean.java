/*
 * Collects the inputs for one imported issue attachment and resolves the issue id, author login
 * and optional group name to entities. Every problem is recorded in its ItemReport rather than
 * thrown. The getters expose the IssueAttachmentStub view and return null until parse has run, or
 * for any value that failed to resolve.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.admin.IssueAttachmentStub;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

public class AttachmentBean implements IssueAttachmentStub {
  private Long created;
  private Entity permittedGroup;
  private Entity author;
  private DiskFileItem file;
  private Entity issue;
  private ItemReport itemReport;

  public AttachmentBean() {
    // Each bean owns one report, so problems from different attachments are kept apart.
    itemReport = new ItemReport();
  }

  /**
   * Every field is checked independently, so a single call reports all missing and unknown values
   * at once; issue and author are required, while group is optional.
   */
  public void parse(String issue, String authorLogin, String group, Long created, DiskFileItem file) {
    if (StringUtils.isEmpty(issue)) {
      itemReport.requireField("issue");
    } else {
      this.issue = IssueImpl.fromId(issue);
      // A non-empty value that matches no entity is reported as unknown, and the field stays null.
      if (EntityOperations.equals(this.issue, null))
        itemReport.unknownValue("issue", issue);
    }

    if (StringUtils.isEmpty(authorLogin)) {
      itemReport.requireField("authorLogin");
    } else {
      author = UserImpl.findUser(authorLogin);
      if (EntityOperations.equals(author, null))
        itemReport.unknownValue("authorLogin", authorLogin);
    }

    if (StringUtils.isNotEmpty(group)) {
      permittedGroup = UserGroupImpl.findUserGroup(group);
      if (EntityOperations.equals(permittedGroup, null)) {
        itemReport.unknownValue("group", group);
      }
    }

    this.created = created;
    // Comparing with null at millisecond precision is how a missing timestamp is detected; the
    // value is stored first either way.
    if (DateTimeOperations.compare(created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("created");
    }
    this.file = file;
    // The file is kept even when it fails a check, so callers must consult the report before using
    // it.
    if (file == null) {
      itemReport.requireField("MIME attachment");
    } else if (StringUtils.isEmpty(file.getName())) {
      itemReport.requireField("MIME attachment.filename");
    }
  }

  @Override
  public Long getCreated() {
    return created;
  }

  @Override
  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  @Override
  public Entity getAuthor() {
    return author;
  }

  @Override
  public DiskFileItem getFile() {
    return file;
  }

  @Override
  public Entity getIssue() {
    return issue;
  }

  public ItemReport getItemReport() {
    return itemReport;
  }
}
