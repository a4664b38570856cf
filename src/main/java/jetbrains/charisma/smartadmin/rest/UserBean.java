/*
 * Serializes one user account for the admin REST API: login, full name, email, Jabber account,
 * last access time, and REST URLs for the user's groups and roles. The constructor reads every
 * value from the entity once, in field order. The no-arg constructor, used by JAXB, leaves all
 * fields null.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "user")
@XmlType(name = "UserBean", propOrder = {"rolesUrl", "groupsUrl", "lastAccess", "jabber", "email", "fullName", "login"})
public class UserBean {
  @XmlAttribute(name = "login")
  private String login;

  @XmlAttribute(name = "fullName")
  private String fullName;

  @XmlAttribute(name = "email")
  private String email;

  @XmlAttribute(name = "jabber")
  private String jabber;

  @XmlAttribute(name = "lastAccess")
  private Long lastAccess;

  @XmlAttribute(name = "groupsUrl")
  private String groupsUrl;

  @XmlAttribute(name = "rolesUrl")
  private String rolesUrl;

  public UserBean() {
  }

  public UserBean(Entity user) {
    this.login = evalLogin(user);
    this.fullName = evalFullName(user);
    this.email = evalEmail(user);
    this.jabber = evalJabber(user);
    this.lastAccess = evalLastAccess(user);
    this.groupsUrl = evalGroupsUrl(user);
    this.rolesUrl = evalRolesUrl(user);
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

  public Long getLastAccess() {
    return this.lastAccess;
  }

  public String getGroupsUrl() {
    return this.groupsUrl;
  }

  public String getRolesUrl() {
    return this.rolesUrl;
  }

  private String evalLogin(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalFullName(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalEmail(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private String evalJabber(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  private Long evalLastAccess(Entity user) {
    // Reads through the overload without a type argument and casts to Long. A null result leaves
    // out the lastAccess attribute, since JAXB writes no attribute for a null field.
    return (Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null);
  }

  private String evalGroupsUrl(Entity user) {
    // The groups URL is the REST path admin/user/<login>/group, with the login read exactly as
    // evalLogin reads it. For login u1, the path ends in admin/user/u1/group.
    return (UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "user", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), "group"))).toString();
  }

  private String evalRolesUrl(Entity user) {
    // Uses the same path as the groups URL but ends in role, so both links stay keyed by the
    // login.
    return (UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "user", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), "role"))).toString();
  }
}
