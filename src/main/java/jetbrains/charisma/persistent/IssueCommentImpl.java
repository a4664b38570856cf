/*
 * Persists issue comments as entities through one class instance that run() registers under the
 * entity type; the static constructor methods fetch that instance and delegate to the protected
 * _constructor overloads, which link the author and either an issue's "comments" or a parent
 * comment's "replies". Before each flush the trigger trims the text, checks the permitted group,
 * stamps who edited the text and when, rejects reply cycles and recomputes threadIssue and project
 * from the root of the reply chain. getIssue, isAccessible and the URL builders read threadIssue,
 * so they rely on that trigger having run. The static query helpers narrow comment sets by author,
 * project, permitted group and date period.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

public class IssueCommentImpl extends BaseCommentImpl {
  /**
   * Entity type name under which this instance is registered and looked up; the static
   * constructors pass it on so each created entity gets this type.
   */
  private static String __ENTITY_TYPE__ = "IssueComment";
  /**
   * Returned by getText in place of the body while "deleted" is set; the stored text is untouched,
   * so restore shows it again.
   */
  private static String DELETED_COMMENT_TEXT = "<Comment was deleted>";

  public IssueCommentImpl() {
  }

  @Override
  public void run() {
    // The static constructor methods fetch the instance stored here by the same type name.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Long created, final String text, final Entity author, final Entity issue, final String _entityType_) {
    // The super call takes text before created, the reverse of this method's parameters.
    // threadIssue is not set here; the flush trigger derives it because the "issue" link changed.
    final Entity __this__ = super._constructor(text, created, _entityType_);
    DirectedAssociationSemantics.setToOne(__this__, "author", author);
    // Aggregation sets both sides: the comment joins the issue's "comments" and its "issue" link
    // points back.
    AggregationAssociationSemantics.setManyToOne(issue, "comments", "issue", __this__);
    return __this__;
  }

  /**
   * Builds a comment with no issue or parent, so threadIssue stays unset until one of those links
   * is assigned and the entity is flushed.
   */
  protected Entity _constructor(final String text, final Entity author, final String _entityType_) {
    final Entity __this__ = super._constructor(text, _entityType_);
    DirectedAssociationSemantics.setToOne(__this__, "author", author);
    return __this__;
  }

  protected Entity _constructor(final String text, final Entity author, final Entity issue, final String _entityType_) {
    final Entity __this__ = super._constructor(text, _entityType_);
    DirectedAssociationSemantics.setToOne(__this__, "author", author);
    AggregationAssociationSemantics.setManyToOne(issue, "comments", "issue", __this__);
    return __this__;
  }

  protected Entity _constructor(final Entity comment, final String _entityType_) {
    final Entity __this__ = super._constructor(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"), _entityType_);
    copy(comment, __this__);
    // Author, issue and created are written after copy(), so they override any values copy() put
    // in those fields; created is reset to now rather than taken from the source.
    DirectedAssociationSemantics.setToOne(__this__, "author", AssociationSemantics.getToOne(comment, "owner"));
    AggregationAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(comment, "issue"), "comments", "issue", __this__);
    PrimitiveAssociationSemantics.set(__this__, "created", Long.valueOf(System.currentTimeMillis()));
    return __this__;
  }

  protected Entity _constructor(final String text, final Entity author, final Entity commentToReply, final boolean fake, final String _entityType_) {
    final Entity __this__ = super._constructor(text, _entityType_);
    DirectedAssociationSemantics.setToOne(__this__, "author", author);
    AggregationAssociationSemantics.setManyToOne(commentToReply, "replies", "comment", __this__);
    // A reply gets no issue link of its own; it inherits the parent's permitted group here, and
    // its threadIssue is found at flush by walking up to the root comment.
    DirectedAssociationSemantics.setToOne(__this__, "permittedGroup", AssociationSemantics.getToOne(commentToReply, "permittedGroup"));
    return __this__;
  }

  @Override
  public IncomingLinkViolation createIncomingLinkViolation(final String name) {
    final String linkName = name;
    if ("author".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        @Override
        public Collection<String> getDescription() {
          return this.createPerTypeErrorMessage(new MessageBuilder() {
            @Override
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutComments("comment author in", linkedEntities, hasMore);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  @Override
  public boolean isPropertyRequired(final String name, final Entity __this__) {
    // Only "text" can be required, and only when isCommentTextRequired says so for this entity.
    if (name.equals("text")) {
      return isCommentTextRequired(__this__);
    } else {
      return false;
    }
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity __this__) {
    super.executeBeforeFlushTrigger(__this__);
    // Trimmed first, so stored text never has leading or trailing whitespace; StringUtils.trim
    // leaves a null blob as null.
    PrimitiveAssociationSemantics.setBlob(__this__, "text", StringUtils.trim(PrimitiveAssociationSemantics.getBlobAsString(__this__, "text")));
    if (!PermittedGroupUtil.isPermittedGroupAllowed(AssociationSemantics.getToOne(__this__, "permittedGroup"))) {
      // The entity is attached to the error only while it is not removed.
      throw EntityOperations.isRemoved(__this__) ? new ConstraintsValidationException(new UserConstraintValidationException("You can't set permitted group to issue comment sue to license restrictions.")) : new ConstraintsValidationException(new UserConstraintValidationException("You can't set permitted group to issue comment sue to license restrictions.", (TransientEntity) __this__));
    }
    // Only edits to existing comments by a known current user are stamped; a new comment keeps
    // "updated" null, so getUpdated falls back to "created".
    if (!EntityOperations.isNew(__this__)) {
      final Entity updater = CurrentUserResidence.getResident();
      if (!EntityOperations.equals(updater, null)) {
        if (EntityOperations.hasChanges((TransientEntity) __this__, "text")) {
          PrimitiveAssociationSemantics.set(__this__, "updated", Long.valueOf(System.currentTimeMillis()));
          DirectedAssociationSemantics.setToOne(__this__, "updatedBy", updater);
        }
      }
    }
    // Must come before calculateThreadIssue, which walks parent links with no visited set and
    // would loop forever on a cycle.
    if (hasReplyCircle(__this__)) {
      throw EntityOperations.isRemoved(__this__) ? new ConstraintsValidationException(new UserConstraintValidationException("Comment has cyclic replies")) : new ConstraintsValidationException(new UserConstraintValidationException("Comment has cyclic replies", (TransientEntity) __this__));
    }
    // Recomputed only when the issue or parent link changed; moving a comment under another parent
    // picks up that parent thread's issue and project.
    if (EntityOperations.hasChanges((TransientEntity) __this__, new String[]{"issue", "comment"})) {
      calculateThreadIssue(__this__);
    }
  }

  @Override
  public Entity getAuthor(final Entity __this__) {
    return AssociationSemantics.getToOne(__this__, "author");
  }

  public boolean isReply(final Entity __this__) {
    return !EntityOperations.equals(AssociationSemantics.getToOne(__this__, "comment"), null);
  }

  public Long getUpdated(final Entity __this__) {
    // Falls back to "created" when the text was never edited.
    return (DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(__this__, "updated", null)) ? (Long) PrimitiveAssociationSemantics.get(__this__, "created", null) : (Long) PrimitiveAssociationSemantics.get(__this__, "updated", null));
  }

  public String getText(final Entity __this__) {
    // An unset "deleted" flag counts as false. getReplyText reads the raw blob instead, so quoting
    // a deleted comment still quotes its stored text.
    if ((Boolean) PrimitiveAssociationSemantics.get(__this__, "deleted", Boolean.class, Boolean.valueOf(false))) {
      return DELETED_COMMENT_TEXT;
    }
    return PrimitiveAssociationSemantics.getBlobAsString(__this__, "text");
  }

  public Entity getUpdatedBy(final Entity __this__) {
    // Falls back to the author when no edit has been stamped.
    return (EntityOperations.equals(AssociationSemantics.getToOne(__this__, "updatedBy"), null) ? AssociationSemantics.getToOne(__this__, "author") : AssociationSemantics.getToOne(__this__, "updatedBy"));
  }

  public void delete(final Entity __this__) {
    // Soft delete: the entity stays, and getText shows the placeholder until restore clears the
    // flag; deletePermanently removes the entity.
    PrimitiveAssociationSemantics.set(__this__, "deleted", Boolean.valueOf(true), Boolean.class);
  }

  public void restore(final Entity __this__) {
    PrimitiveAssociationSemantics.set(__this__, "deleted", Boolean.valueOf(false), Boolean.class);
  }

  public void deletePermanently(final Entity __this__) {
    EntityOperations.remove(__this__);
  }

  public boolean isReplyTo(final Entity parent, final Entity __this__) {
    // Recurses up the parent chain, so any ancestor matches. Example: C replies to B, B replies to
    // A; isReplyTo(A, C) sees C's parent B is not A, recurses on B, and B's parent is A, so true.
    // The cycle check in the flush trigger keeps this recursion finite.
    return EntityOperations.equals(AssociationSemantics.getToOne(__this__, "comment"), parent) || !EntityOperations.equals(AssociationSemantics.getToOne(__this__, "comment"), null) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "comment"), "IssueComment")).isReplyTo(parent, AssociationSemantics.getToOne(__this__, "comment"));
  }

  @Override
  public Entity getIssue(final Entity __this__) {
    // Returns threadIssue, not the direct "issue" link, so a reply reports the issue of its root
    // comment.
    return AssociationSemantics.getToOne(__this__, "threadIssue");
  }

  public boolean hasReplyCircle(final Entity __this__) {
    // Records every comment seen while following parent links; a repeat means a cycle. Example:
    // A's parent B, B's parent A visits A, B, then A again and returns true. The loop stops at a
    // null parent or a repeat.
    Set<Entity> visited = SetSequence.fromSet(new HashSet<Entity>());
    Entity ic = __this__;
    while (!EntityOperations.equals(ic, null)) {
      if (QueryOperations.contains(visited, ic)) {
        return true;
      }
      SetSequence.fromSet(visited).addElement(ic);
      ic = AssociationSemantics.getToOne(ic, "comment");
    }
    return false;
  }

  public void calculateThreadIssue(final Entity __this__) {
    Entity ic = __this__;
    // Climbs to the root comment, the only one in the chain expected to carry the "issue" link.
    while (!EntityOperations.equals(AssociationSemantics.getToOne(ic, "comment"), null)) {
      ic = AssociationSemantics.getToOne(ic, "comment");
    }
    DirectedAssociationSemantics.setToOne(__this__, "threadIssue", AssociationSemantics.getToOne(ic, "issue"));
    // When the root has no issue, threadIssue becomes null and project keeps its previous value.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(__this__, "threadIssue"), null)) {
      DirectedAssociationSemantics.setToOne(__this__, "project", AssociationSemantics.getToOne(AssociationSemantics.getToOne(__this__, "threadIssue"), "project"));
    }
  }

  public String getReplyText(final Entity __this__) {
    // Wraps the raw text in {quote} markers using the platform line separator; "hi" becomes
    // "{quote}", "hi", "{quote}" on three lines plus a trailing separator.
    return String.format("{quote}%n%s%n{quote}%n", PrimitiveAssociationSemantics.getBlobAsString(__this__, "text"));
  }

  public boolean isExclusivelyVisible(final Entity __this__) {
    return !EntityOperations.equals(AssociationSemantics.getToOne(__this__, "permittedGroup"), null);
  }

  public String getVisibilityLabel(final Entity __this__) {
    StringBuilder builder = new StringBuilder();
    if (!EntityOperations.equals(AssociationSemantics.getToOne(__this__, "permittedGroup"), null)) {
      // Empty string when there is no permitted group; "All Users" only when the group has no
      // name.
      builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__this__, "permittedGroup"), "name", String.class, "All Users"));
    }
    return builder.toString();
  }

  public boolean isAccessible(final Entity __this__) {
    // Current user and READ by default.
    return IssueCommentImpl.this.isAccessible(CurrentUserResidence.getResident(), OperationImpl.READ.get(), __this__);
  }

  public boolean isAccessible(final Entity operation, final Entity __this__) {
    return IssueCommentImpl.this.isAccessible(CurrentUserResidence.getResident(), operation, __this__);
  }

  /**
   * The author is granted READ at once; any other operation the author asks for goes to
   * hasPermission unchanged. For anyone else: READ is dropped unless the user is in the permitted
   * group; UPDATE is refused when the parent comment is marked deleted, otherwise it becomes
   * UPDATE_NOT_OWN; DELETE becomes DELETE_NOT_OWN. Removed users or comments are always refused.
   */
  public boolean isAccessible(final Entity user, final Entity operation, final Entity __this__) {
    Entity __operation__ = operation;
    if (EntityOperations.isRemoved(user) || EntityOperations.isRemoved(__this__)) {
      return false;
    }

    if (EntityOperations.equals(AssociationSemantics.getToOne(__this__, "author"), user)) {
      if (EntityOperations.equals(__operation__, OperationImpl.READ.get())) {
        return true;
      }
    } else {
      if (EntityOperations.equals(__operation__, OperationImpl.READ.get())) {
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(__this__, "permittedGroup"), user)) {
          __operation__ = null;
        }
      }
      if (EntityOperations.equals(__operation__, OperationImpl.UPDATE.get())) {
        if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__this__, "comment"), "deleted", Boolean.class, Boolean.valueOf(false))) {
          __operation__ = null;
        } else {
          __operation__ = OperationImpl.UPDATE_NOT_OWN.get();
        }
      }
      if (EntityOperations.equals(__operation__, OperationImpl.DELETE.get())) {
        __operation__ = OperationImpl.DELETE_NOT_OWN.get();
      }
    }
    // A dropped operation means false; otherwise the permission is checked in the project of the
    // thread issue, not the comment's own project field.
    return (!EntityOperations.equals(__operation__, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueComment", __operation__, AssociationSemantics.getToOne(getIssue(__this__), "project"), user);
  }

  public String getUrl(final Entity __this__) {
    // Issue page URL with a fragment holding this comment's entity id.
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(__this__), "Issue")).getId(getIssue(__this__)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#comment=" + __this__.getId();
  }

  public String getReplyUrl(final Entity __this__) {
    // Issue page URL with a replyTo query parameter built from this comment.
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(__this__), "Issue")).getId(getIssue(__this__)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("replyTo", __this__, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  public static Entity constructor(final Long created, final String text, final Entity author, final Entity issue) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(created, text, author, issue, __ENTITY_TYPE__);
  }

  public static Entity constructor(final String text, final Entity author) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, __ENTITY_TYPE__);
  }

  public static Entity constructor(final String text, final Entity author, final Entity issue) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, issue, __ENTITY_TYPE__);
  }

  public static Entity constructor(final Entity comment) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(comment, __ENTITY_TYPE__);
  }

  public static Entity constructor(final String text, final Entity author, final Entity commentToReply, final boolean fake) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, commentToReply, fake, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> applyPermissions(final Iterable<Entity> comments) {
    // When no comment in the set has a permitted group, the set is returned as is; otherwise each
    // comment is checked with isAccessible for the current user and READ.
    Iterable<Entity> protectedComments = QueryOperations.query(comments, "IssueComment", new UnaryNot(new LinkEqual("permittedGroup", null)));
    final boolean noPermissions = QueryOperations.isEmpty(protectedComments);
    if (noPermissions) {
      return comments;
    } else {
      return Sequence.fromIterable(comments).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
        }
      });
    }
  }

  public static Iterable<Entity> applyReadPermissions(final Iterable<Entity> comments, final Entity user) {
    // The user's own comments are added back at the end, so the project and group filters never
    // hide them.
    Iterable<Entity> usersComments = QueryOperations.query(comments, "IssueComment", new LinkEqual("author", user));
    Iterable<Entity> permittedProjects = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjects(PermissionImpl.READ_COMMENT.get(), user);
    // Example: 10 projects with 3 readable gives 3 < 5, so three per-project queries are unioned;
    // with 7 readable the three forbidden projects are excluded instead. Integer division: 5
    // projects with 2 readable gives 2 < 2 false, so the three forbidden projects are excluded.
    int totalCount = QueryOperations.getSize(QueryOperations.queryGetAll("Project"));
    int permittedCount = QueryOperations.getSize(permittedProjects);
    Iterable<Entity> permittedComments;
    // Union over permitted projects when they are few, otherwise exclude the forbidden ones
    if (permittedCount == totalCount) {
      permittedComments = comments;
    } else if (permittedCount < totalCount / 2) {
      permittedComments = new StaticTypedIterableDecorator("IssueComment", EntityIterableBase.EMPTY);
      for (Entity project : Sequence.fromIterable(permittedProjects)) {
        permittedComments = QueryOperations.union(permittedComments, QueryOperations.query(comments, "IssueComment", new LinkEqual("project", project)));
      }
    } else {
      permittedComments = comments;
      for (Entity forbiddenProject : Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("Project"), permittedProjects))) {
        permittedComments = QueryOperations.exclude(permittedComments, QueryOperations.query(null, "IssueComment", new LinkEqual("project", forbiddenProject)));
      }
    }
    // Removes comments restricted to any group the user is not in.
    for (Entity userGroup : Sequence.fromIterable(QueryOperations.queryGetAll("UserGroup"))) {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(userGroup, user)) {
        permittedComments = QueryOperations.exclude(permittedComments, QueryOperations.query(null, "IssueComment", new LinkEqual("permittedGroup", userGroup)));
      }
    }
    return QueryOperations.union(usersComments, permittedComments);
  }

  public static Iterable<Entity> whereCommentedBy(final Iterable<Entity> issues, final Entity author) {
    Iterable<Entity> comments = QueryOperations.query(null, "IssueComment", new LinkEqual("author", author));
    // Comments by the current user need no filtering; for another author the current user's read
    // permissions apply.
    if (!EntityOperations.equals(author, CurrentUserResidence.getResident())) {
      comments = applyReadPermissions(comments, CurrentUserResidence.getResident());
    }
    // Matches by threadIssue, so a reply counts for the issue of its thread.
    return QueryOperations.intersect(issues, QueryOperations.selectDistinct(comments, "threadIssue"));
  }

  public static boolean isCommentedBy(final Entity issue, final Entity author) {
    return QueryOperations.contains(getCommenters(issue), author);
  }

  public static Iterable<Entity> getCommenters(final Entity issue) {
    // Distinct authors of every comment in the issue's thread, replies included.
    return QueryOperations.selectDistinct(QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", issue)), "author");
  }

  public static Iterable<Entity> whereCommentedAt(final Iterable<Entity> issues, final DatePeriod period, final Entity me) {
    // The period filter runs first, then the current user's read permissions, before matching
    // issues by threadIssue.
    Iterable<Entity> comments = applyReadPermissions(period.filterByCommented(QueryOperations.queryGetAll("IssueComment"), me), CurrentUserResidence.getResident());
    return QueryOperations.intersect(issues, QueryOperations.selectDistinct(comments, "threadIssue"));
  }

  public static boolean isCommentedAt(final Entity issue, final DatePeriod period, final Entity me) {
    // Checks each comment with isAccessible for the current user and READ, instead of the
    // set-based applyReadPermissions.
    return !QueryOperations.isEmpty(Sequence.fromIterable(period.filterByCommented(QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", issue)), me)).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    }));
  }
}
