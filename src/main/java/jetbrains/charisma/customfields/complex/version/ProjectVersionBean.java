/*
 * Maps one version entity to and from XML or JSON through JAXB field annotations: the version name
 * becomes the element text and the other properties become attributes in the listed order. The
 * entity constructor copies every property once and applies defaults. The no-argument constructor
 * lets JAXB build instances from request bodies, which the bundle resource then reads through the
 * getters.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "version")
@XmlType(name = "ProjectVersionBean", propOrder = {
  "value",
  "colorIndex",
  "archived",
  "released",
  "releaseDate",
  "description"
})
public class ProjectVersionBean {
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "releaseDate")
  private Long releaseDate;
  // released and archived are primitives, so they are always written out, while a null
  // description, releaseDate or colorIndex leaves its attribute out of the output.
  @XmlAttribute(name = "released")
  private boolean released;
  @XmlAttribute(name = "archived")
  private boolean archived;
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;
  @XmlValue
  private String value;

  public ProjectVersionBean() {
  }

  public ProjectVersionBean(Entity version) {
    this.description = evalDescription(version);
    this.releaseDate = evalReleaseDate(version);
    this.released = evalReleased(version);
    this.archived = evalArchived(version);
    this.colorIndex = evalColorIndex(version);
    this.value = evalValue(version);
  }

  public String getDescription() {
    return description;
  }

  public Long getReleaseDate() {
    return releaseDate;
  }

  public boolean getReleased() {
    return released;
  }

  public boolean getArchived() {
    return archived;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity version) {
    // An unset description is reported as the text "<no description>" rather than as null.
    return (String) PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>");
  }

  private Long evalReleaseDate(Entity version) {
    return (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null);
  }

  private boolean evalReleased(Entity version) {
    return (Boolean) PrimitiveAssociationSemantics.get(version, "released", Boolean.class, null);
  }

  private boolean evalArchived(Entity version) {
    return (Boolean) PrimitiveAssociationSemantics.get(version, "archived", Boolean.class, null);
  }

  // a color index of 0 is left out (null)
  private Integer evalColorIndex(Entity version) {
    Integer value = null;
    // The property is read with default 0, so an unset index and an explicit 0 both give null: a
    // stored 3 gives 3, nothing stored gives null.
    if (((Integer) PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, Integer.valueOf(0))).intValue() != 0) {
      value = (Integer) PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, Integer.valueOf(0));
    }
    return value;
  }

  private String evalValue(Entity version) {
    return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null);
  }
}
