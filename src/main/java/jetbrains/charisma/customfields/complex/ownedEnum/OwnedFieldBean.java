/*
 * JAXB mapping for one owned field. The field name is the element text, and description, owner
 * login and color index are attributes. The Entity constructor fills the bean for responses, while
 * the no-argument constructor lets JAXB build it from request bodies that the bulk PUT reads
 * through the getters.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "ownedField")
@XmlType(name = "OwnedFieldBean", propOrder = {
    "value",
    "colorIndex",
    "owner",
    "description"
})
public class OwnedFieldBean {
  @XmlValue
  private String value;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "owner")
  private String owner;
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  public OwnedFieldBean() {
  }

  // Each property is read from the entity once, with placeholder defaults for unset description
  // and owner.
  public OwnedFieldBean(Entity field) {
    this.description = this.evalDescription(field);
    this.owner = this.evalOwner(field);
    this.colorIndex = this.evalColorIndex(field);
    this.value = this.evalValue(field);
  }

  public String getDescription() {
    return description;
  }

  public String getOwner() {
    return owner;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity field) {
    // An unset description is reported as "<no description>" rather than omitted.
    return (String)PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>");
  }

  private String evalOwner(Entity field) {
    // Reads the login of the field's owner, with "<no user>" as the fallback value.
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "owner"), "login", String.class, "<no user>");
  }

  private Integer evalColorIndex(Entity field) {
    Integer value = null;
    // A stored 0 means no color and becomes null, so the attribute is left out; a stored 3 is
    // returned as 3.
    if (((Integer)PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0)) != 0) {
      value = (Integer)PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalValue(Entity field) {
    return (String)PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }
}
