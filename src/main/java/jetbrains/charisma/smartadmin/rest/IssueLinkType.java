package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

/**
 * REST view of an issue link type: its name, the name shown for each direction, and whether it is
 * directed.
 */
@XmlRootElement(name = "issueLinkType")
@XmlType(name = "IssueLinkType", propOrder = {
    "directed",
    "inwardName",
    "outwardName",
    "name"
})
public class IssueLinkType {

  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "outwardName")
  private String outwardName;
  @XmlAttribute(name = "inwardName")
  private String inwardName;
  @XmlAttribute(name = "directed")
  private boolean directed;

  public IssueLinkType() {
  }

  // Each property is read straight from the entity. String names left unset stay null and are then
  // left out of the XML.
  public IssueLinkType(final Entity issueLinkType) {
    this.name = evalName(issueLinkType);
    this.outwardName = evalOutwardName(issueLinkType);
    this.inwardName = evalInwardName(issueLinkType);
    this.directed = evalDirected(issueLinkType);
  }

  /**
   * Gets the value of the name property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the value of the outwardName property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getOutwardName() {
    return outwardName;
  }

  /**
   * Gets the value of the inwardName property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getInwardName() {
    return inwardName;
  }

  /**
   * Gets the value of the directed property.
   * 
   */
  public boolean getDirected() {
    return directed;
  }

  private String evalName(final Entity issueLinkType) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null);
  }

  private String evalOutwardName(final Entity issueLinkType) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkType, "outwardName", String.class, null);
  }

  private String evalInwardName(final Entity issueLinkType) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkType, "inwardName", String.class, null);
  }

  private boolean evalDirected(final Entity issueLinkType) {
    // The directed flag must be stored, because the null default cannot be unboxed into the
    // boolean.
    return (Boolean) PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null);
  }

}
