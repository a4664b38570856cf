/*
 * JAXB reference to a states bundle by name and REST url, in place of its states. The url is built
 * through RestUtil, so it uses the same path scheme as the REST resource.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

/**
 * Reference to a states bundle: its name and REST url.
 */
@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleRef", propOrder = {"url", "name"})
public class StateBundleRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public StateBundleRef() {
  }

  public StateBundleRef(Entity bundle) {
    this.name = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // The url is fixed at construction, so a bundle renamed later still has the old name in this
    // reference.
    this.url = RestUtil.getRestUrl(bundle).toString();
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
