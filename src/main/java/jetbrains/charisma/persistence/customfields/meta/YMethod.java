package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A method of an entity class that a workflow rule may call: its name, what it returns and its
 * parameters in order.
 */
@XmlType(name = "method")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class YMethod {
  @XmlAttribute
  private String name;
  @XmlElement
  private YTypeReference returnType;
  @XmlElement(name = "parameter")
  private List<YMethodParameter> parameters = new ArrayList<YMethodParameter>();

  public YMethod() {
  }

  public YMethod(String name, YTypeReference returnType, List<YMethodParameter> parameters) {
    this.name = name;
    this.returnType = returnType;
    this.parameters = parameters;
  }

  public String getName() {
    return name;
  }

  public YTypeReference getReturnType() {
    return returnType;
  }

  public List<YMethodParameter> getParameters() {
    return parameters;
  }
}
