package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A type the workflow editor knows, by name: a primitive type or an entity class.
 */
@XmlType(name = "type")
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlSeeAlso({YPrimitiveType.class, YClazz.class})
public class YType {
  @XmlAttribute
  private String name;

  public YType() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
