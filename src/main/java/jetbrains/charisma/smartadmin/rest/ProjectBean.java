/*
 * JAXB bean for the project element. Its constructor copies the short name, name, leader login and
 * description from a project entity. The starting number is one more than the value the project's
 * issue sequence currently holds: a sequence at 41 gives startingNumber "42". The no-argument
 * constructor is the one JAXB uses when reading a PUT body.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A project as GET /admin/project/{project} gives it and PUT /admin/project takes it:
 * <project id="ABC" name=".." lead="login" description=".." startingNumber="1"/>.
 */
@XmlRootElement(name = "project")
@XmlType(name = "ProjectBean", propOrder = {"startingNumber", "description", "lead", "name", "id"})
public class ProjectBean {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "lead")
  private String lead;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "startingNumber")
  private String startingNumber;

  public ProjectBean() {
  }

  public ProjectBean(Entity project) {
    // The public id is the project's short name, not an internal entity id.
    this.id = (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    this.name = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, null);
    // The lead is written as the leader's login; a project with no leader is expected to give the
    // null default.
    this.lead = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(project, "leader"), "login", String.class, null);
    this.description = (String) PrimitiveAssociationSemantics.get(project, "description", String.class, null);
    // The number the next new issue gets: the sequence holds the last one used, as
    // setNextIssueNumber(startingNumber - 1) on creation shows.
    this.startingNumber = String.valueOf(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getNextIssueNumber(project) + 1);
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getLead() {
    return this.lead;
  }

  public String getDescription() {
    return this.description;
  }

  // Returned as a string, so a caller that needs the number must parse it.
  public String getStartingNumber() {
    return this.startingNumber;
  }
}
