/*
 * Builds the JAXB view of one subsystem of a project: its name, the login of its owner, and
 * whether it is the project's default subsystem. The constructor computes each value once from the
 * subsystem entity and the project. The no-arg constructor, meant for JAXB, leaves the strings
 * null and the flag false.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "subsystem")
@XmlType(name = "Subsystem", propOrder = {"isDefault", "defaultAssignee", "name"})
public class Subsystem {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "defaultAssignee")
  private String defaultAssignee;

  @XmlAttribute(name = "isDefault")
  private boolean isDefault;

  public Subsystem() {
  }

  public Subsystem(Entity subsystem, Entity project) {
    this.name = evalName(subsystem, project);
    this.defaultAssignee = evalDefaultAssignee(subsystem, project);
    this.isDefault = evalIsDefault(subsystem, project);
  }

  public String getName() {
    return this.name;
  }

  public String getDefaultAssignee() {
    return this.defaultAssignee;
  }

  public boolean getIsDefault() {
    return this.isDefault;
  }

  private String evalName(Entity subsystem, Entity project) {
    return (String) PrimitiveAssociationSemantics.get(subsystem, "name", String.class, null);
  }

  private String evalDefaultAssignee(Entity subsystem, Entity project) {
    // Only subsystems that are OwnedField instances carry an owner. Any other type, or an
    // OwnedField with no owner, yields an empty string rather than null.
    if (DnqUtils._instanceOf(subsystem, "OwnedField")) {
      Entity owner = AssociationSemantics.getToOne(DnqUtils.cast(subsystem, "OwnedField"), "owner");
      return (EntityOperations.equals(owner, null) ? "" : (String) PrimitiveAssociationSemantics.get(owner, "login", String.class, "<no user>"));
    }
    return "";
  }

  private boolean evalIsDefault(Entity subsystem, Entity project) {
    // With no project there is no default subsystem to compare against, so the flag is false.
    if (EntityOperations.equals(project, null)) {
      return false;
    }
    // The flag is true only when the project's default subsystem is this same entity.
    return EntityOperations.equals(IssueSubsystemService.getDefaultSubsystem(project), subsystem);
  }
}
