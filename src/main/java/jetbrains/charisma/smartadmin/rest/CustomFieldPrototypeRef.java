/*
 * Builds a short JAXB reference to a custom field prototype, exposing its stored name and a REST
 * URL derived from that name as attributes.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeRef", propOrder = {
    "url",
    "name"
})
public class CustomFieldPrototypeRef {

  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  // JAXB needs this no-argument constructor to instantiate the bean when unmarshalling; both
  // fields stay null here.
  public CustomFieldPrototypeRef() {
  }

  public CustomFieldPrototypeRef(Entity prototype) {
    this.name = evalName(prototype);
    this.url = evalUrl(prototype);
  }

  /**
   * Gets the value of the name property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the value of the url property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getUrl() {
    return url;
  }

  private String evalName(Entity prototype) {
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  // The name is read again rather than taken from the name field, so the URL depends only on the
  // entity. A prototype without a name passes null to getCustomFieldUrl.
  private String evalUrl(Entity prototype) {
    return RestAdminUrls.getCustomFieldUrl(((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null))).toString();
  }

}
