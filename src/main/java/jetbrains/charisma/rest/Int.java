package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A bare number, e.g. the count of issues a query finds: <int>12</int>.
 */
@XmlRootElement(name = "int")
@XmlType(name = "Int", propOrder = {"value"})
public class Int {
  @XmlValue
  private int value;

  public Int() {
  }

  public Int(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
