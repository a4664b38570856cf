package jetbrains.youtrack.restImport;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import jetbrains.charisma.admin.UserStub;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.apache.commons.lang.StringUtils;

/**
 * Import form of one user: &lt;user login fullName email jabber/&gt;. Problems go into the item
 * report.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "user")
public class UserBean implements UserStub {
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "fullName")
  private String fullName;
  @XmlAttribute(name = "email")
  private String email;
  @XmlAttribute(name = "jabber")
  private String jabber;

  @XmlTransient
  private ItemReport itemReport;

  public UserBean() {
  }

  /**
   * login is required and must not repeat within one request; addedUserLogins collects the logins
   * of the request.
   */
  public void parse(Set<String> addedUserLogins) {
    itemReport = new ItemReport();
    if (StringUtils.isEmpty(login)) {
      itemReport.requireField("login");
      return;
    }
    itemReport.setItemId(login);
    if (SetSequence.fromSet(addedUserLogins).contains(login)) {
      itemReport.notUnique("login", login);
    } else {
      SetSequence.fromSet(addedUserLogins).addElement(login);
    }
  }

  public ItemReport getItemReport() {
    return itemReport;
  }

  public String getLogin() {
    return login;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }

  public String getJabber() {
    return jabber;
  }
}
