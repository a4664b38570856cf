/*
 * A lightweight reference to a user that holds just the login and the URL RestAdminUrls derives
 * from it. It uses the same user root element name as UserBean. The no-arg constructor, for JAXB,
 * leaves both fields null.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "user")
@XmlType(name = "UserRef", propOrder = {"url", "login"})
public class UserRef {
  @XmlAttribute(name = "login")
  private String login;

  @XmlAttribute(name = "url")
  private String url;

  public UserRef() {
  }

  public UserRef(Entity user) {
    this.login = evalLogin(user);
    this.url = evalUrl(user);
  }

  public String getLogin() {
    return this.login;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalLogin(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalUrl(Entity user) {
    // Rereads the login with evalLogin's arguments, so the URL always matches the login attribute.
    return RestAdminUrls.getUserUrl((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")).toString();
  }
}
