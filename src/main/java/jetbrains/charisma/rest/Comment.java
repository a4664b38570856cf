/*
 * Builds a JAXB view of an issue comment from its entity: author login and visible name, issue id,
 * parent id, flags, text, times, permitted group and a recursively built tree of replies. Each
 * reply passes the same isAccessible filter at every depth, so a reply hidden from the caller is
 * dropped together with all of its own replies.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One issue comment with the replies the current user may read. The id is the one
 * DELETE /issue/{issue}/comment/{comment} takes.
 */
@XmlRootElement(name = "comment")
@XmlType(name = "Comment", propOrder = {"replies", "permittedGroup", "updated", "created", "text", "deleted", "parentId", "issueId", "authorFullName", "author", "id"})
public class Comment {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "author")
  private String author;
  @XmlAttribute(name = "authorFullName")
  private String authorFullName;
  @XmlAttribute(name = "issueId")
  private String issueId;
  @XmlAttribute(name = "parentId")
  private String parentId;
  @XmlAttribute(name = "deleted")
  private boolean deleted;
  @XmlAttribute(name = "text")
  private String text;
  @XmlAttribute(name = "created")
  private Long created;
  @XmlAttribute(name = "updated")
  private Long updated;
  @XmlAttribute(name = "permittedGroup")
  private String permittedGroup;
  // Replies are wrapped in one <replies> element with a <comment> child for each reply, and nested
  // replies are built the same way.
  @XmlElementWrapper(name = "replies")
  @XmlElement(name = "comment")
  private List<Comment> replies;

  // No-argument constructor for JAXB; all fields stay null or false.
  public Comment() {
  }

  public Comment(Entity comment) {
    IssueCommentImpl impl = (IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment");
    this.id = comment.toIdString();
    Entity a = impl.getAuthor(comment);
    // "<no user>" is passed as the default for the login lookup; authorFullName below is set only
    // when an author entity exists and is null otherwise.
    this.author = (String) PrimitiveAssociationSemantics.get(a, "login", String.class, "<no user>");
    this.authorFullName = (EntityOperations.equals(a, null) ? null : ((UserImpl) DnqUtils.getPersistentClassInstance(a, "User")).getVisibleName(a));
    Entity issue = impl.getIssue(comment);
    this.issueId = (EntityOperations.equals(issue, null) ? null : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    // The "comment" link is the parent, so parentId is null when that link is unset.
    Entity parent = AssociationSemantics.getToOne(comment, "comment");
    this.parentId = (EntityOperations.equals(parent, null) ? null : parent.toIdString());
    // Boolean.TRUE.equals makes a missing or null flag read as not deleted.
    this.deleted = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null));
    this.text = impl.getText(comment);
    // Read as a Long that may be null, whereas updated comes from the impl.
    this.created = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
    this.updated = impl.getUpdated(comment);
    Entity group = AssociationSemantics.getToOne(comment, "permittedGroup");
    // A comment with no permitted group gives null; a comment with one gives the group's name,
    // with "All Users" as the lookup default.
    this.permittedGroup = (EntityOperations.equals(group, null) ? null : (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"));
    // For two replies where only one is accessible, replies holds one Comment; with no replies it
    // is an empty list, which JAXB still writes as an empty wrapper.
    this.replies = ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(comment, "replies"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    }).select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it);
      }
    }));
  }

  // Only some fields have getters; JAXB binds the annotated fields directly, so every attribute is
  // written either way.
  public String getId() {
    return this.id;
  }

  public String getAuthor() {
    return this.author;
  }

  public String getText() {
    return this.text;
  }

  public List<Comment> getReplies() {
    return this.replies;
  }
}
