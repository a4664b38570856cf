/*
 * Flattens one issue link entity into five XML attributes: the link type's name, its inward and
 * outward names, and the ids of the source and target issues. The constructor calls one eval
 * method per attribute. Each of them follows the linkType, source or target association and asks
 * that entity's persistent class for the value.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Every property is an XML attribute, so the element has no child content.
 */
@XmlRootElement(
  name = "issueLink"
)
@XmlType(
  name = "IssueLink",
  propOrder = {"source", "target", "typeName", "typeOutward", "typeInward"}
)
public class IssueLink {
  @XmlAttribute(
    name = "typeInward"
  )
  private String typeInward;
  @XmlAttribute(
    name = "typeOutward"
  )
  private String typeOutward;
  @XmlAttribute(
    name = "typeName"
  )
  private String typeName;
  @XmlAttribute(
    name = "target"
  )
  private String target;
  @XmlAttribute(
    name = "source"
  )
  private String source;


  // No-argument constructor for JAXB; all fields stay null.
  public IssueLink() {
    super();
  }

  // Each eval reads the link entity on its own, so the order of these assignments has no effect.
  public IssueLink(final Entity issueLink) {
    super();
    this.typeInward = this.evalTypeInward(issueLink);
    this.typeOutward = this.evalTypeOutward(issueLink);
    this.typeName = this.evalTypeName(issueLink);
    this.target = this.evalTarget(issueLink);
    this.source = this.evalSource(issueLink);
  }

  public String getTypeInward() {
    return this.typeInward;
  }

  public String getTypeOutward() {
    return this.typeOutward;
  }

  public String getTypeName() {
    return this.typeName;
  }

  public String getTarget() {
    return this.target;
  }

  public String getSource() {
    return this.source;
  }

  private String evalTypeInward(final Entity issueLink) {
    // Asks the link type's persistent class for the inward name, passing the same linkType entity
    // it was resolved from.
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(issueLink, "linkType"));
  }

  private String evalTypeOutward(final Entity issueLink) {
    // Outward counterpart of evalTypeInward.
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(issueLink, "linkType"));
  }

  private String evalTypeName(final Entity issueLink) {
    // Raw name property of the link type, with null as the default.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issueLink, "linkType"), "name", String.class, (String) null);
  }

  private String evalTarget(final Entity issueLink) {
    // Target issue's id, as produced by the issue's persistent class.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "target"), "Issue")).getId(AssociationSemantics.getToOne(issueLink, "target"));
  }

  private String evalSource(final Entity issueLink) {
    // Same as evalTarget, for the source end of the link.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "source"), "Issue")).getId(AssociationSemantics.getToOne(issueLink, "source"));
  }
}
