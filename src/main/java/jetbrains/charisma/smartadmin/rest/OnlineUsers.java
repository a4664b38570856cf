/*
 * JAXB bean for the onlineUsers element, whose users attribute is the count read from the
 * principalManager bean when the object is created.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * How many users are logged in now, for the telemetry.
 */
@XmlRootElement(name = "onlineUsers")
@XmlType(name = "OnlineUsers", propOrder = {"users"})
public class OnlineUsers {
  @XmlAttribute(name = "users")
  private int users;

  public OnlineUsers() {
    // A snapshot: later logins and logouts don't change this object, and JAXB also runs this
    // lookup whenever it instantiates the class.
    this.users = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getLoggedInCount();
  }

  public int getUsers() {
    return this.users;
  }
}
