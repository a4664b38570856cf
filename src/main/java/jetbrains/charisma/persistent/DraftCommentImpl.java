/*
 * Holds the behaviour of draft comments, which are comment entities linked to an owning user and
 * an issue that hold text and attachments until they are reported. The static constructor methods
 * look up the instance that run registered and build the entity through the base comment
 * constructor, then link the owner and the issue. report turns a draft into an issue comment: it
 * creates the comment, moves the draft's attachments onto the issue, updates the issue, and then
 * empties and removes the draft. The attachment methods keep the draft's "attachments" link and
 * each attachment's "issue" link in step.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DraftCommentImpl extends BaseCommentImpl {



  /**
   * The same name is used to register this instance in run and to look it up in the static
   * constructor methods.
   */
  private static String __ENTITY_TYPE__ = "DraftComment";
  /**
   * Registers this object under "DraftComment". Both static constructor methods fetch it through
   * DnqUtils.getPersistentClassInstance, so this must run before they are used.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String text, Entity user, Entity issue, String _entityType_) {
    Entity entity = super._constructor(text, _entityType_);
    // One call sets the draft's "owner" and adds the draft to the user's "draftComments", so both
    // ends of the two-way link agree.
    UndirectedAssociationSemantics.setManyToOne(user, "draftComments", "owner", entity);
    DirectedAssociationSemantics.setToOne(entity, "issue", issue);
    return entity;
  }

  protected Entity _constructor(Entity owner, Entity issue, String _entityType_) {
    // Starts the draft with empty text. isPropertyRequired does not require "text" for drafts, so
    // the empty text is accepted.
    Entity entity = _constructor("", owner, issue, _entityType_);
    return entity;
  }

  @Override
  public boolean isPropertyRequired(String propertyName, Entity entity) {
    // Only "text" can be required, and only when isCommentTextRequired says so. Any other property
    // name gives false.
    if (propertyName.equals("text")) {
      return isCommentTextRequired(entity);
    }
    return false;
  }

  public Entity getIssue(final Entity instance) {
    return AssociationSemantics.getToOne(instance, "issue");
  }

  public Entity getAuthor(final Entity instance) {
    return AssociationSemantics.getToOne(instance, "owner");
  }

  @Override
  public void copy(final Entity comment, final Entity entity) {
    super.copy(comment, entity);
    // Owner and issue are copied only when the source is a DraftComment. For any other comment
    // type, only the base copy runs.
    if (DnqUtils._instanceOf(comment, "DraftComment")) {
      final Entity c = DnqUtils.cast(comment, "DraftComment");
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(c, "owner"), "draftComments", "owner", entity);
      DirectedAssociationSemantics.setToOne(entity, "issue", AssociationSemantics.getToOne(c, "issue"));
    }
  }

  public void report(final Entity instance) {
    // Order matters here. The comment is created first so that its "created" value can be stamped
    // onto the moved attachments. clear then empties the text and unlinks the attachments, which
    // now belong to the issue, before the draft entity itself is removed.
    final Entity comment = IssueCommentImpl.constructor(instance);
    moveAttachmentsToIssue(comment, instance);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(instance, "issue"), "Issue")).update(AssociationSemantics.getToOne(instance, "issue"));
    clear(instance);
    EntityOperations.remove(instance);
  }

  private void moveAttachmentsToIssue(final Entity comment, final Entity instance) {
    // Each attachment is added to the issue and takes the new comment's "created" time. The
    // draft's permitted group is copied only when the draft has one, so an attachment keeps its
    // own group when the draft has none.
    for (final Entity a : new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(instance, "attachments"))) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(instance, "issue"), "Issue")).addAttachment(a, AssociationSemantics.getToOne(instance, "issue"));
      PrimitiveAssociationSemantics.set(a, "created", ((Long) PrimitiveAssociationSemantics.get(comment, "created", null)));
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(instance, "permittedGroup"), null))) {
        DirectedAssociationSemantics.setToOne(a, "permittedGroup", AssociationSemantics.getToOne(instance, "permittedGroup"));
      }
    }
  }

  public void addAttachment(final Entity attachment, final Entity instance) {
    DirectedAssociationSemantics.createToMany(instance, "attachments", attachment);
    // The attachment is pointed at the draft's issue right away, so
    // IssueAttachmentImpl.isAccessible already checks READ access on that issue while the
    // attachment is still in the draft.
    DirectedAssociationSemantics.setToOne(attachment, "issue", AssociationSemantics.getToOne(instance, "issue"));
  }

  public void removeAttachment(final Entity attachment, final Entity instance) {
    DirectedAssociationSemantics.removeToMany(instance, "attachments", attachment);
  }

  public Iterable<Entity> getAttachments(final Entity instance) {
    // Returns the draft's IssueAttachment entities sorted by their "created" property.
    return QueryOperations.query(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(instance, "attachments")), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  public boolean hasAttachments(final Entity instance) {
    // True when the draft has at least one IssueAttachment.
    return !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(instance, "attachments"))));
  }

  private void clear(final Entity instance) {
    // Called only by report: it blanks the text and drops every link in "attachments".
    PrimitiveAssociationSemantics.setBlob(instance, "text", "");
    DirectedAssociationSemantics.clearToMany(instance, "attachments");
  }

  public void checkLicense(final Entity instance) {
    return;
  }

  public void update(final Entity commentDraft, final Entity instance) {
    // Copies only the text from the given draft. The owner, issue and attachments of instance stay
    // unchanged.
    PrimitiveAssociationSemantics.setBlob(instance, "text", PrimitiveAssociationSemantics.getBlobAsString(commentDraft, "text"));
  }

  public boolean isCommentTextRequired(final Entity instance) {
    return false;
  }

  /**
   * Static entry point that delegates to the registered instance and passes the "DraftComment"
   * type name.
   */
  public static Entity constructor(String text, Entity user, Entity issue) {
    return ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, user, issue, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity owner, Entity issue) {
    return ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, issue, __ENTITY_TYPE__);
  }
}
