/*
 * Describes one issue link as an XML value element. The link type's name and the role are
 * attributes, and the linked issue's id is the text content. The constructor fills type, role and
 * value in that order. Each is read from the link's linkType association or through the Issue
 * persistent class instance.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "value")
@XmlType(name = "LinkFieldValue", propOrder = {"value", "role", "type"})
public class LinkFieldValue {

  @XmlAttribute(name = "type")
  private String type;

  @XmlAttribute(name = "role")
  private String role;

  @XmlValue
  private String value;

  public LinkFieldValue() {

  }

  public LinkFieldValue(final Entity issue, final Entity link) {
    type = evalType(issue, link);
    role = evalRole(issue, link);
    value = evalValue(issue, link);
  }

  public String getType() {
    return type;
  }

  public String getRole() {
    return role;
  }

  public String getValue() {
    return value;
  }

  private String evalType(final Entity issue, final Entity link) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "name", String.class, null);
  }

  // Uses the link type's inwardName only when isOutward(link, issue) is false and the type is
  // directed; otherwise it uses outwardName. For example, an undirected type gives outwardName
  // from both ends, and a directed type for which isOutward is false gives inwardName. The &&
  // short-circuits, so directed is read only for links that are not outward.
  private String evalRole(final Entity issue, final Entity link) {
    return (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isOutward(link, issue)) && ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "directed", Boolean.class, null)).booleanValue() ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "inwardName", String.class, null) : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "outwardName", String.class, null));
  }

  private String evalValue(final Entity issue, final Entity link) {
    // Resolves the other issue of the link with getLinkedIssue(link, issue), called twice, and
    // returns that issue's id.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssue(link, issue), "Issue")).getId(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssue(link, issue));
  }
}
