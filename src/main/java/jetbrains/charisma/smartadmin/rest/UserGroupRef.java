/*
 * A lightweight reference to a user group that holds only its name and the URL RestAdminUrls gives
 * for that name. It shares the userGroup root element name with UserGroupBean, so the Java class
 * chosen decides which shape is read or written.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupRef", propOrder = {"url", "name"})
public class UserGroupRef {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public UserGroupRef() {
  }

  public UserGroupRef(Entity group) {
    this.name = evalName(group);
    this.url = evalUrl(group);
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalName(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
  }

  private String evalUrl(Entity group) {
    // Uses the same name read as evalName, so the link and the displayed name agree.
    return RestAdminUrls.getUserGroupUrl((String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")).toString();
  }
}
