/*
 * Maps one issue comment to and from a "comment" XML element. The Entity constructor fills it from
 * a stored comment for export. For a bean built through the no-arg constructor, check resolves the
 * author login and validates the fields against an ItemReport.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.IssueCommentStub;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

@XmlRootElement(name = "comment")
public class CommentBean implements IssueCommentStub {
  @XmlAttribute(name = "author")
  private String authorLogin;

  /**
   * Not mapped to XML; it is set by the Entity constructor or by check.
   */
  private Entity author;

  @XmlAttribute
  private String text;
  @XmlAttribute
  private Long created;
  @XmlAttribute
  private Long updated;

  public CommentBean() {
  }

  public CommentBean(Entity comment) {
    author = AssociationSemantics.getToOne(comment, "author");
    // A comment without an author exports the login "<no user>".
    authorLogin = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>");
    text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    created = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
    updated = (Long) PrimitiveAssociationSemantics.get(comment, "updated", null);
  }

  public Entity getAuthor() {
    return author;
  }

  public String getText() {
    return text;
  }

  public Long getCreated() {
    return created;
  }

  public Long getUpdated() {
    return updated;
  }

  /**
   * Overwrites author with a fresh lookup of authorLogin even when the constructor already set it.
   * Problems go to the report, updated is not checked, and the bean is returned for chaining.
   */
  public IssueCommentStub check(ItemReport itemReport) {
    author = UserImpl.findUser(authorLogin);
    if (EntityOperations.equals(author, null))
      itemReport.unknownValue("comment.author", authorLogin);
    if (StringUtils.isEmpty(text))
      itemReport.requireField("comment.text");
    if (DateTimeOperations.compare(created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()))
      itemReport.requireField("comment.created");
    return this;
  }
}
