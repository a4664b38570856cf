/*
 * Builds a small XML reference to a version bundle: a versionBundle element holding the bundle's
 * name and the REST URL that RestUtil derives from that same name.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "versionBundle")
@XmlType(name = "ProjectVersionBundleRef", propOrder = {
    "url",
    "name"
  })
public class ProjectVersionBundleRef {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String url;

  public ProjectVersionBundleRef() {
  }

  public ProjectVersionBundleRef(Entity bundle) {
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
    return PrimitiveAssociationSemantics.<String>get(bundle, "name", String.class, null);
  }

  private String evalUrl(Entity bundle) {
    // The URL is built from the bundle name, so renaming a bundle changes its URL as well.
    return RestUtil.getRestUrl(bundle).toString();
  }
}
