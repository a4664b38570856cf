/*
 * Gives the short reference form of a project custom field. It holds the field's name and the
 * absolute address of its admin resource, both read from the entity when the object is built.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

/**
 * A custom field of a project: its name and the address of its admin resource.
 */
@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomFieldRef", propOrder = {"url", "name"})
public class ProjectCustomFieldRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public ProjectCustomFieldRef() {
  }

  // The name is the prototype's name, the same one that ProjectCustomField reports. It is also the
  // last path segment of the address, which nests under the owning project's short name:
  // admin/project/<shortName>/customfield/<name>.
  public ProjectCustomFieldRef(Entity field) {
    this.name = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
    this.url = RestAdminUrls.getProjectCustomFieldUrl((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "shortName", String.class, null), this.name).toString();
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }
}
