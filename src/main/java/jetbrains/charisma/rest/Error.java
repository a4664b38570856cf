package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The message of a failed JSONP call (GET /issue/create), sent in place of the result.
 */
@XmlRootElement(name = "error")
@XmlType(name = "Error", propOrder = {"value"})
public class Error {
  @XmlValue
  private String value;

  public Error() {
  }

  public Error(String message) {
    this.value = message;
  }

  public String getValue() {
    return this.value;
  }
}
