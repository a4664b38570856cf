package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

/**
 * Jabber notification settings read from the given entity. Enabled is written as an attribute and
 * the rest as child elements.
 */
@XmlRootElement(name = "jabber")
@XmlType(name = "JabberSettings", propOrder = {
    "password",
    "login",
    "port",
    "server",
    "enabled"
})
public class JabberSettings {

  @XmlAttribute(name = "enabled")
  private boolean enabled;
  @XmlElement(name = "server")
  private String server;
  @XmlElement(name = "port")
  private int port;
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "password")
  private String password;

  public JabberSettings() {
  }

  // enableJabber and jabberPort must be stored, because their null defaults cannot be unboxed into
  // boolean and int.
  public JabberSettings(final Entity nc) {
    this.enabled = evalEnabled(nc);
    this.server = evalServer(nc);
    this.port = evalPort(nc);
    this.login = evalLogin(nc);
    this.password = evalPassword(nc);
  }

  /**
   * Gets the value of the enabled property.
   * 
   */
  public boolean getEnabled() {
    return enabled;
  }

  /**
   * Gets the value of the server property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getServer() {
    return server;
  }

  /**
   * Gets the value of the port property.
   * 
   */
  public int getPort() {
    return port;
  }

  /**
   * Gets the value of the login property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getLogin() {
    return login;
  }

  /**
   * Gets the value of the password property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getPassword() {
    return password;
  }

  private boolean evalEnabled(final Entity nc) {
    return (Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null);
  }

  private String evalServer(final Entity nc) {
    return (String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null);
  }

  private int evalPort(final Entity nc) {
    return (Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null);
  }

  private String evalLogin(final Entity nc) {
    return (String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null);
  }

  // Always returns null, so no password is exported and no password element is written.
  private String evalPassword(final Entity nc) {
    return (String) null;
  }

}
