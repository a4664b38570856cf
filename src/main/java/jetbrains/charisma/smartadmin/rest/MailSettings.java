package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.exodus.database.Entity;

/**
 * SMTP notification settings read from the given entity. Enabled is written as an attribute and
 * the rest as child elements.
 */
@XmlRootElement(name = "email")
@XmlType(name = "MailSettings", propOrder = {
    "from",
    "password",
    "login",
    "secure",
    "port",
    "host",
    "enabled"
})
public class MailSettings {

  @XmlAttribute(name = "enabled")
  private boolean enabled;
  @XmlElement(name = "host")
  private String host;
  @XmlElement(name = "port")
  private int port;
  @XmlElement(name = "secure")
  private boolean secure;
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "password")
  private String password;
  @XmlElement(name = "from")
  private String from;

  public MailSettings() {
  }

  // enableSmtp and smtpPort must be stored, because their null defaults cannot be unboxed into
  // boolean and int.
  public MailSettings(final Entity nc) {
    this.enabled = evalEnabled(nc);
    this.host = evalHost(nc);
    this.port = evalPort(nc);
    this.secure = evalSecure(nc);
    this.login = evalLogin(nc);
    this.password = evalPassword(nc);
    this.from = evalFrom(nc);
  }

  /**
   * Gets the value of the enabled property.
   * 
   */
  public boolean getEnabled() {
    return enabled;
  }

  /**
   * Gets the value of the host property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getHost() {
    return host;
  }

  /**
   * Gets the value of the port property.
   * 
   */
  public int getPort() {
    return port;
  }

  /**
   * Gets the value of the secure property.
   * 
   */
  public boolean getSecure() {
    return secure;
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

  /**
   * Gets the value of the from property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getFrom() {
    return from;
  }

  private boolean evalEnabled(final Entity nc) {
    return (Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null);
  }

  private String evalHost(final Entity nc) {
    return (String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null);
  }

  private int evalPort(final Entity nc) {
    return (Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null);
  }

  private boolean evalSecure(final Entity nc) {
    // Secure is true only when the mail protocol is SMTPS; any other protocol gives false.
    return EntityOperations.equals(AssociationSemantics.getToOne(nc, "mailProtocol"), MailSendProtocolImpl.SMTPS.get());
  }

  private String evalLogin(final Entity nc) {
    return (String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null);
  }

  private String evalPassword(final Entity nc) {
    // Always null, so no password is exported and no password element is written.
    return (String) null;
  }

  private String evalFrom(final Entity nc) {
    // Read from smtpFrom. With no stored value the from element is omitted.
    return (String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null);
  }

}
