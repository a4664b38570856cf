/*
 * Gives a short XML reference to a build bundle: a "buildBundle" element with only the name and
 * REST URL attributes, both computed once in the entity constructor.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleRef",
    propOrder = {
        "url",
        "name"})
public class BuildBundleRef {

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public BuildBundleRef() {

  }

  public BuildBundleRef(Entity bundle) {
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
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(Entity bundle) {
    // The URL object from RestUtil.getRestUrl is stored in text form through toString.
    return RestUtil.getRestUrl(bundle).toString();
  }

}
