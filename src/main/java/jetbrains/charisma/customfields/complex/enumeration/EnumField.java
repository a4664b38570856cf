/*
 * Carries one enumeration value for XML/JSON: the value's name becomes the element text, and
 * description and colorIndex become attributes. The Entity constructor reads the three properties
 * from the store, while the no-arg constructor lets JAXB fill the fields when a bundle body is
 * unmarshalled for PUT.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "value")
@XmlType(name = "EnumField", propOrder = {
    "value",
    "colorIndex",
    "description"
})
public class EnumField {

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  @XmlValue
  private String value;

  public EnumField() {
  }

  public EnumField(Entity enumField) {
    this.description = evalDescription(enumField);
    this.colorIndex = evalColorIndex(enumField);
    this.value = evalValue(enumField);
  }

  public String getDescription() {
    return description;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity enumField) {
    // An unset description reads as the placeholder text given as the fallback argument.
    return (String) PrimitiveAssociationSemantics.get(enumField, "description", String.class, "<no description>");
  }

  private Integer evalColorIndex(Entity enumField) {
    Integer value = null;
    // A stored 0 is turned into null so that JAXB omits the colorIndex attribute. Because the
    // resource stores 0 when no color index is sent, a value created without one reads back
    // without one.
    if ((Integer) PrimitiveAssociationSemantics.get(enumField, "colorIndex", Integer.class, 0) != 0) {
      value = (Integer) PrimitiveAssociationSemantics.get(enumField, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalValue(Entity enumField) {
    return (String) PrimitiveAssociationSemantics.get(enumField, "name", String.class, null);
  }
}
