/*
 * Gives the short reference form of a project: its short name and the absolute admin address
 * admin/project/<shortName>. Both are fixed when the object is built from the entity.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

/**
 * A project's short name and the address of its admin resource.
 */
@XmlRootElement(name = "project")
@XmlType(name = "ProjectRef", propOrder = {"url", "shortName"})
public class ProjectRef {
  @XmlAttribute(name = "shortName")
  private String shortName;
  @XmlAttribute(name = "url")
  private String url;

  public ProjectRef() {
  }

  public ProjectRef(Entity project) {
    this.shortName = (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    // The address is built from the short name just read, so the two always name the same project.
    this.url = RestAdminUrls.getProjectUrl(this.shortName).toString();
  }

  public String getShortName() {
    return this.shortName;
  }

  public String getUrl() {
    return this.url;
  }
}
