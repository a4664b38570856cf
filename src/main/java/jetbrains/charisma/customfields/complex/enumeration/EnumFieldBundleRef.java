/*
 * A listing entry for one bundle that holds only its name and REST URL as attributes; the list
 * endpoint builds one per bundle entity, and the no-arg constructor serves JAXB.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "enumFieldBundle")
@XmlType(name = "EnumFieldBundleRef", propOrder = {
    "url",
    "name"
})
public class EnumFieldBundleRef {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public EnumFieldBundleRef() {
  }

  public EnumFieldBundleRef(Entity bundle) {
    this.name = evalName(bundle);
    this.url = evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(Entity bundle) {
    // The URL object from RestUtil is turned into a string so that it can be written as an
    // attribute.
    return RestUtil.getRestUrl(bundle).toString();
  }
}
