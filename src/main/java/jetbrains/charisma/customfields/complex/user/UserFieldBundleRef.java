/*
 * Builds a lightweight XML reference to a user bundle: the root element "userFieldBundle" carries
 * only the bundle's name and its REST URL, both as attributes. Both values are read when the
 * object is constructed. Unlike UserFieldBundle, it carries no member lists.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "userFieldBundle")
@XmlType(name = "UserFieldBundleRef", propOrder = {"url", "name"})
public class UserFieldBundleRef {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public UserFieldBundleRef() {
  }

  public UserFieldBundleRef(Entity bundle) {
    name = evalName(bundle);
    url = evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity bundle) {
    // A bundle without a name property yields null, so the name attribute is left out of the XML.
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(Entity bundle) {
    // RestUtil computes the address from the entity, and it is stored as a plain string.
    return RestUtil.getRestUrl(bundle).toString();
  }
}
