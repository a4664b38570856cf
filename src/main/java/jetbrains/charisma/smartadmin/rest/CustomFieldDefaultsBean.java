package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.IMapping;

/**
 * One default parameter of a custom field type, written as a defaultParam element with name and
 * value attributes.
 */
@XmlRootElement(name = "defaultParam")
@XmlType(name = "CustomFieldDefaultsBean", propOrder = {
    "value",
    "name"
})
public class CustomFieldDefaultsBean {

  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "value")
  private String value;

  public CustomFieldDefaultsBean() {
  }

  // The entry key becomes the name and its value becomes the value. A null value leaves that
  // attribute out.
  public CustomFieldDefaultsBean(IMapping<String, String> defaultsRecord) {
    this.name = evalName(defaultsRecord);
    this.value = evalValue(defaultsRecord);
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
   * Gets the value of the value property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getValue() {
    return value;
  }

  private String evalName(IMapping<String, String> defaultsRecord) {
    return defaultsRecord.key();
  }

  private String evalValue(IMapping<String, String> defaultsRecord) {
    return defaultsRecord.value();
  }

}
