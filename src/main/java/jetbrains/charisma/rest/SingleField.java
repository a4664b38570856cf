/*
 * Holds one named field for XML binding: JAXB writes the name as an attribute and the value as a
 * child element.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named field with one value: <field name="summary"><value>text</value></field>.
 */
@XmlRootElement(name = "field")
@XmlType(name = "SingleField", propOrder = {"value", "name"})
public class SingleField {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "value")
  private String value;

  // JAXB uses this empty constructor to create the object before it fills the two fields when
  // reading.
  public SingleField() {
  }

  public SingleField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }
}
