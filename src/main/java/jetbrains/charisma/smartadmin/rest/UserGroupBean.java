/*
 * Serializes one user group for the admin REST API: its name, whether new users join it
 * automatically, its description, and a REST link to the group's roles. The constructor reads all
 * of these once. The no-arg constructor, for JAXB, leaves the strings null and autoJoin false.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupBean", propOrder = {"rolesUrl", "description", "autoJoin", "name"})
public class UserGroupBean {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "autoJoin")
  private boolean autoJoin;

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "rolesUrl")
  private String rolesUrl;

  public UserGroupBean() {
  }

  public UserGroupBean(Entity group) {
    this.name = evalName(group);
    this.autoJoin = evalAutoJoin(group);
    this.description = evalDescription(group);
    this.rolesUrl = evalRolesUrl(group);
  }

  public String getName() {
    return this.name;
  }

  public boolean getAutoJoin() {
    return this.autoJoin;
  }

  public String getDescription() {
    return this.description;
  }

  public String getRolesUrl() {
    return this.rolesUrl;
  }

  private String evalName(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
  }

  private boolean evalAutoJoin(Entity group) {
    // The Boolean that is read gets unboxed into a primitive, so the addNewUser property must
    // yield a non-null value or the constructor throws NullPointerException.
    return (Boolean) PrimitiveAssociationSemantics.get(group, "addNewUser", Boolean.class, null);
  }

  private String evalDescription(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "description", String.class, null);
  }

  private String evalRolesUrl(Entity group) {
    // Builds admin/group/<name>/role from the name, read with the same arguments as evalName, so
    // the link matches the shown name.
    return (UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "group", (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"), "role"))).toString();
  }
}
