/*
 * Carries a user's login, full name, email and jabber account as XML attributes. They are read
 * from a stored user entity by the entity constructor, or filled by JAXB through the empty one.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

/**
 * A user's profile as GET /user/current and /user/{user} give it.
 */
@XmlRootElement(name = "user")
@XmlType(name = "User", propOrder = {"jabber", "email", "fullName", "login"})
public class User {
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "fullName")
  private String fullName;
  @XmlAttribute(name = "email")
  private String email;
  @XmlAttribute(name = "jabber")
  private String jabber;

  // JAXB builds the object through this and then sets the attributes.
  public User() {
  }

  public User(Entity user) {
    // A user without a stored login reads as "<no user>"; the other three properties read as null,
    // and JAXB leaves null attributes out of the output.
    this.login = (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
    this.fullName = (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    this.email = (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
    this.jabber = (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  public String getLogin() {
    return this.login;
  }

  public String getFullName() {
    return this.fullName;
  }

  public String getEmail() {
    return this.email;
  }

  public String getJabber() {
    return this.jabber;
  }
}
