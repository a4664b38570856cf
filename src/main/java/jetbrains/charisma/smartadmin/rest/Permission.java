/*
 * JAXB bean for the permission element, filled from a permission entity. The name is the entity's
 * enum constant name, and the description is the visible name from its persistent Permission
 * class. The no-argument constructor leaves both null for JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A permission: its constant name (READ_ISSUE; the name GET /admin/user?permission= takes) and
 * the name people read ("Read Issue").
 */
@XmlRootElement(name = "permission")
@XmlType(name = "Permission", propOrder = {"description", "name"})
public class Permission {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "description")
  private String description;

  public Permission() {
  }

  public Permission(Entity permission) {
    // Null when the entity has no enum constant name, and JAXB then leaves out the name attribute.
    this.name = (String) PrimitiveAssociationSemantics.get(permission, "__ENUM_CONST_NAME__", String.class, null);
    this.description = ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission);
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }
}
