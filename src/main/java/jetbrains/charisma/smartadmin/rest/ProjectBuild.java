/*
 * JAXB bean for the build element, holding the build's name and, only for entities of type Build,
 * the assemble date as a Long. For any other build entity the date stays null, and JAXB leaves out
 * the assembleDate attribute.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A build of a project: its name and, for a Build, its assemble date.
 */
@XmlRootElement(name = "build")
@XmlType(name = "ProjectBuild", propOrder = {"assembleDate", "name"})
public class ProjectBuild {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "assembleDate")
  private Long assembleDate;

  public ProjectBuild() {
  }

  public ProjectBuild(Entity build) {
    this.name = (String) PrimitiveAssociationSemantics.get(build, "name", String.class, null);
    // Checks the entity type before reading assembleDate, because only a Build entity has that
    // property.
    if (DnqUtils._instanceOf(build, "Build")) {
      this.assembleDate = (Long) PrimitiveAssociationSemantics.get(DnqUtils.cast(build, "Build"), "assembleDate", null);
    }
  }

  public String getName() {
    return this.name;
  }

  public Long getAssembleDate() {
    return this.assembleDate;
  }
}
