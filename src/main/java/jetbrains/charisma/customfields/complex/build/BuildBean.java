/*
 * Builds the XML form of one build entity: a "build" element whose text is the build name, with
 * description, assembleDate and colorIndex as attributes. The entity constructor fills every field
 * once through the eval helpers, and the getters only return what was stored.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "build")
@XmlType(name = "BuildBean",
    propOrder = {
        "value",
        "colorIndex",
        "assembleDate",
        "description"})
public class BuildBean {

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "assembleDate")
  private Long assembleDate;

  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  @XmlValue()
  private String value;

  // JAXB needs the no-argument constructor when it creates instances, for example while
  // unmarshalling.
  public BuildBean() {

  }

  public BuildBean(Entity build) {
    description = evalDescription(build);
    assembleDate = evalAssembleDate(build);
    colorIndex = evalColorIndex(build);
    value = evalValue(build);
  }

  public String getDescription() {
    return description;
  }

  public Long getAssembleDate() {
    return assembleDate;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity build) {
    // A build without a description gets the literal "<no description>" rather than null.
    return (String) PrimitiveAssociationSemantics.get(build, "description", String.class, "<no description>");
  }

  private Long evalAssembleDate(Entity build) {
    return (Long) PrimitiveAssociationSemantics.get(build, "assembleDate", null);
  }

  // a zero colour index is left out of the bean
  private Integer evalColorIndex(Entity build) {
    Integer value = null;
    // The property is read with a default of 0, so a missing colour index and an explicit 0 both
    // give null. A build with colour index 3 reads it a second time and stores 3.
    if (((Integer) PrimitiveAssociationSemantics.get(build, "colorIndex", Integer.class, Integer.valueOf(0))).intValue() != 0) {
      value = (Integer) PrimitiveAssociationSemantics.get(build, "colorIndex", Integer.class, Integer.valueOf(0));
    }
    return value;
  }

  private String evalValue(Entity build) {
    return (String) PrimitiveAssociationSemantics.get(build, "name", String.class, null);
  }

}
