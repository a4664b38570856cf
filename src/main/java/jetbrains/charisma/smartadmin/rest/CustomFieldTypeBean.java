/*
 * Exposes a plugin custom field type as a customFieldType element carrying only its name, read
 * once at construction.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.CustomFieldType;

@XmlRootElement(name = "customFieldType")
@XmlType(name = "CustomFieldTypeBean", propOrder = "name")
public class CustomFieldTypeBean {

  @XmlAttribute(name = "name")
  private String name;

  public CustomFieldTypeBean() {
  }

  /**
   * The type must be non-null, since evalName calls getName on it directly.
   */
  public CustomFieldTypeBean(CustomFieldType type) {
    this.name = evalName(type);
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

  private String evalName(CustomFieldType type) {
    return type.getName();
  }

}
