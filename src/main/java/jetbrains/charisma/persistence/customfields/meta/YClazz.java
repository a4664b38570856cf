package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An entity class the workflow editor knows (Issue, User, ...), with the methods a rule may call.
 */
@XmlType(name = "clazz")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class YClazz extends YType {
  @XmlElement(name = "method")
  private List<YMethod> methods = new ArrayList<YMethod>();

  public YClazz() {
  }

  public YClazz(String name) {
    setName(name);
  }

  public List<YMethod> getMethods() {
    return methods;
  }

  public void setMethods(List<YMethod> methods) {
    this.methods = methods;
  }
}
