/*
 * JAXB bean rendered as a field element with a name attribute and one value child per list entry.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
public class FieldListBean {
  @XmlAttribute
  private String name;

  @XmlElements(@XmlElement(name = "value"))
  private List<Object> value;

  public FieldListBean() {
  }

  @SuppressWarnings("unchecked")
  public FieldListBean(String fieldName, List<?> fieldValue) {
    this.name = fieldName;
    // The cast keeps the caller's list object, not a copy, so later changes to that list appear
    // when the bean is marshalled.
    this.value = (List<Object>) fieldValue;
  }
}
