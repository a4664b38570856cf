/*
 * Pairs a type with its cardinality for XML binding through JAXB field access, writing each as a
 * nested element. Method return types, parameter types and project field types all use it.
 */
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A use of a type with how many values it takes, e.g. User with 0..*.
 */
@XmlType(name = "typeReference")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class YTypeReference {
  @XmlElement
  private YType type;
  @XmlElement
  private YCardinality cardinality;

  public YTypeReference() {
  }

  public YTypeReference(YType type, YCardinality cardinality) {
    this.type = type;
    this.cardinality = cardinality;
  }

  public YType getType() {
    return type;
  }

  public YCardinality getCardinality() {
    return cardinality;
  }
}
