package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.CustomFieldType;

import webr.framework.url.UrlUtil;

/**
 * Reference to a custom field type: its name plus a REST link to it.
 */
@XmlRootElement(name = "customFieldType")
@XmlType(name = "CustomFieldTypeRef", propOrder = {
    "url",
    "name"
})
public class CustomFieldTypeRef {

  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public CustomFieldTypeRef() {
  }

  public CustomFieldTypeRef(CustomFieldType type) {
    this.name = evalName(type);
    this.url = evalUrl(type);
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

  private String evalName(CustomFieldType type) {
    return type.getName();
  }

  private String evalUrl(CustomFieldType type) {
    // Built from the segments admin, customfield, type and the type name. A type named string
    // gives a path ending in customfield/type/string.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "type", type.getName())).toString();
  }

}
