package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A bundle of field values a rule may name: its name, the type of its values and the values.
 */
@XmlType(name = "bundle")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class YBundle {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String type;
  @XmlElement(name = "value")
  private List<String> values = new ArrayList<String>();

  public YBundle() {
  }

  public YBundle(String name, String type, List<String> values) {
    this.name = name;
    this.type = type;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public List<String> getValues() {
    return values;
  }
}
