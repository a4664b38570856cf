/*
 * Turns a role entity into the XML form the admin REST resources return: its name, its
 * description, and the address of the list of its permissions.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

/**
 * A role: name, description and the address of its permission list.
 */
@XmlRootElement(name = "role")
@XmlType(name = "Role", propOrder = {"permissionsUrl", "description", "name"})
public class Role {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "permissionsUrl")
  private String permissionsUrl;

  public Role() {
  }

  public Role(Entity role) {
    // A role without a stored name is shown as <no role>. That same text then becomes the role
    // segment of permissionsUrl.
    this.name = (String) PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>");
    // The description is stored as a blob, so it is read as a string and not as a plain property.
    this.description = PrimitiveAssociationSemantics.getBlobAsString(role, "description");
    // The address is admin/role/<name>/permission, which is the getRoleUrl path with one more
    // segment.
    this.permissionsUrl = UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "role", this.name, "permission")).toString();
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  public String getPermissionsUrl() {
    return this.permissionsUrl;
  }
}
