/*
 * JAXB view of one State entity, filled once from the entity's properties at construction. The
 * field annotations bind the properties directly, and the getters only read them back.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.Entity;

/**
 * XML view of one state: the name as element text; resolved flag, description and color index
 * (only when set) as attributes.
 */
@XmlRootElement(name = "state")
@XmlType(name = "StateBean", propOrder = {"value", "isResolved", "description", "colorIndex"})
public class StateBean {
  @XmlValue
  private String value;
  @XmlAttribute(name = "isResolved")
  private Boolean isResolved;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  public StateBean() {
  }

  public StateBean(Entity state) {
    this.value = (String) PrimitiveAssociationSemantics.get(state, "name", String.class, null);
    // The default false is passed for isResolved when it is unset.
    this.isResolved = (Boolean) PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, false);
    this.description = (String) PrimitiveAssociationSemantics.get(state, "description", String.class, null);
    Integer color = (Integer) PrimitiveAssociationSemantics.get(state, "colorIndex", Integer.class, 0);
    // Example: colorIndex 3 is kept, while 0 or null becomes null and the attribute is left out.
    this.colorIndex = color == null || color == 0 ? null : color;
  }

  public String getValue() {
    return value;
  }

  public Boolean getIsResolved() {
    // A null flag, as left by the no-argument constructor, reads as false.
    return isResolved != null && isResolved;
  }

  public String getDescription() {
    return description;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }
}
