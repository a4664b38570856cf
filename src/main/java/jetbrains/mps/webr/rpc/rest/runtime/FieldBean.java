/*
 * JAXB bean for one named field: the name becomes an attribute, and the value, converted with
 * String.valueOf unless null, becomes a child element.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class FieldBean {
  @XmlAttribute
  private String name;

  @XmlElement
  private String value;

  public FieldBean() {
  }

  public FieldBean(String fieldName, Object fieldValue) {
    this.name = fieldName;
    this.value = fieldValue == null ? null : String.valueOf(fieldValue);
  }
}
