/*
 * Holds the comment entity being edited for one issue and creates a draft for it only when
 * something worth storing arrives. While no comment is held, getText returns "" and getGroup
 * returns null. setText and setGroup first fetch the current user's draft for the issue through
 * createDraft when they have a non-empty value to write. Attachment and report calls go through to
 * DraftCommentImpl only when the held entity is a DraftComment; otherwise they do nothing, and
 * getAttachments and hasAttachments return null and false.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class CommentWrapper {
  /**
   * Starts as whatever the constructor was given, which may be null, and is replaced by
   * createDraft or setComment.
   */
  private Entity comment;
  private Entity issue;

  public CommentWrapper(Entity comment, Entity issue) {
    this.comment = comment;
    this.issue = issue;
  }

  public Entity getIssue() {
    return this.issue;
  }

  protected void createDraft() {
    // Overwrites the held comment with the draft that getCommentDraft returns for this issue and
    // the current resident user. Any comment held before is dropped, so callers check for null
    // first.
    this.comment = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(this.issue, CurrentUserResidence.getResident());
  }

  public void createComment() {
    // Leaves an existing comment in place; only a wrapper with no comment gets a draft.
    if (EntityOperations.equals(this.comment, null)) {
      createDraft();
    }
  }

  public void setComment(Entity comment) {
    this.comment = comment;
  }

  /**
   * Does nothing unless the held entity is a DraftComment, so a published comment or null is
   * silently ignored.
   */
  public void report() {
    if (isDraftComment()) {
      ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(this.comment, "DraftComment"), "DraftComment")).report(DnqUtils.cast(this.comment, "DraftComment"));
    }
  }

  public void addAttachment(Entity attachment) {
    if (isDraftComment()) {
      ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(this.comment, "DraftComment"), "DraftComment")).addAttachment(attachment, DnqUtils.cast(this.comment, "DraftComment"));
    }
  }

  public void removeAttachment(Entity attachment) {
    if (isDraftComment()) {
      ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(this.comment, "DraftComment"), "DraftComment")).removeAttachment(attachment, DnqUtils.cast(this.comment, "DraftComment"));
    }
  }

  /**
   * Returns null rather than an empty iterable when the comment is not a draft, so callers must
   * null-check.
   */
  public Iterable<Entity> getAttachments() {
    if (isDraftComment()) {
      return ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(this.comment, "DraftComment"), "DraftComment")).getAttachments(DnqUtils.cast(this.comment, "DraftComment"));
    }
    return null;
  }

  public boolean hasAttachments() {
    if (isDraftComment()) {
      return ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(this.comment, "DraftComment"), "DraftComment")).hasAttachments(DnqUtils.cast(this.comment, "DraftComment"));
    }
    return false;
  }

  private boolean isDraftComment() {
    // Also false for a null comment, which is why the attachment and report methods need no
    // separate null check.
    return DnqUtils._instanceOf(this.comment, "DraftComment");
  }

  public String getText() {
    return (!(EntityOperations.equals(this.comment, null)) ? PrimitiveAssociationSemantics.getBlobAsString(this.comment, "text") : "");
  }

  public void setText(String value) {
    // With a comment held, the value is written even if it is empty or null. Without one, an empty
    // or null value creates nothing: setText("") leaves the wrapper with no draft, while
    // setText("a") creates a draft and then stores "a".
    if (!(EntityOperations.equals(this.comment, null))) {
      PrimitiveAssociationSemantics.setBlob(this.comment, "text", value);
    } else if (StringUtils.isNotEmpty(value)) {
      createDraft();
      PrimitiveAssociationSemantics.setBlob(this.comment, "text", value);
    }
  }

  public Entity getGroup() {
    return (!(EntityOperations.equals(this.comment, null)) ? AssociationSemantics.getToOne(this.comment, "permittedGroup") : null);
  }

  public void setGroup(Entity value) {
    // Same rule as setText: clearing the group on a wrapper with no comment is a no-op, while a
    // non-null group first creates a draft so the association has an entity to attach to.
    if (EntityOperations.equals(this.comment, null)) {
      if (EntityOperations.equals(value, null)) {
        return;
      }
      createDraft();
    }
    DirectedAssociationSemantics.setToOne(this.comment, "permittedGroup", value);
  }
}
