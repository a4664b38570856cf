/*
 * Flattens one attachment entity into attributes of a single element, read once in the
 * constructor: id string, download address, name, author login, group name and creation time. It
 * serializes under the root name fileUrl, the same as FileUrl, and carries more attributes.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

/**
 * One attached file: its id (the one DELETE /issue/{issue}/attachment/{attachment} takes), download
 * address, name, author, visibility group and creation time.
 */
@XmlRootElement(name = "fileUrl")
@XmlType(name = "IssueAttachment", propOrder = {"created", "group", "authorLogin", "name", "url", "id"})
public class IssueAttachment {
  // Uses the toIdString form, the same text that EntityIdUtil.find turns back into an entity.
  @XmlAttribute(name = "id")
  private String id;
  // Built with the same UrlUtil call as FileUrl.url.
  @XmlAttribute(name = "url")
  private String url;
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "authorLogin")
  private String authorLogin;
  @XmlAttribute(name = "group")
  private String group;
  @XmlAttribute(name = "created")
  private Long created;

  public IssueAttachment() {
  }

  public IssueAttachment(Entity attachment) {
    this.id = attachment.toIdString();
    this.url = UrlUtil.getPersistentFileUrl(attachment, null, null, true);
    this.name = (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null);
    Entity author = AssociationSemantics.getToOne(attachment, "author");
    // With no author link, authorLogin stays null and the attribute is omitted from the XML.
    this.authorLogin = (EntityOperations.equals(author, null) ? null : (String) PrimitiveAssociationSemantics.get(author, "login", String.class, null));
    Entity permittedGroup = AssociationSemantics.getToOne(attachment, "permittedGroup");
    // Unlike Issue and SavedSearch, a group without a name gives null here rather than All Users.
    this.group = (EntityOperations.equals(permittedGroup, null) ? null : (String) PrimitiveAssociationSemantics.get(permittedGroup, "name", String.class, null));
    // Read untyped and cast to Long; a null timestamp means no created attribute.
    this.created = (Long) PrimitiveAssociationSemantics.get(attachment, "created", null);
  }

  public String getId() {
    return this.id;
  }

  public String getUrl() {
    return this.url;
  }

  public String getName() {
    return this.name;
  }

  public String getAuthorLogin() {
    return this.authorLogin;
  }

  public String getGroup() {
    return this.group;
  }

  public Long getCreated() {
    return this.created;
  }
}
