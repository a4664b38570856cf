/*
 * Turns a role entity into a small JAXB reference that holds the role's name and a REST URL for
 * it, both read once in the constructor. The no-arg constructor is there for JAXB and leaves both
 * fields null.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "role")
@XmlType(name = "RoleRef", propOrder = {"url", "name"})
public class RoleRef {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public RoleRef() {
  }

  public RoleRef(Entity role) {
    this.name = evalName(role);
    this.url = evalUrl(role);
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalName(Entity role) {
    return (String) PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>");
  }

  private String evalUrl(Entity role) {
    // Reads the name with the same arguments as evalName, so the URL always points at the name
    // this reference shows.
    return RestAdminUrls.getRoleUrl((String) PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>")).toString();
  }
}
