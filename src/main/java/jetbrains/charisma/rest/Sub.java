package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of a project's lists (a subsystem name, an assignee login or full name).
 */
@XmlRootElement(name = "sub")
@XmlType(name = "Sub", propOrder = {"value"})
public class Sub {
  @XmlAttribute(name = "value")
  private String value;

  public Sub() {
  }

  public Sub(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
