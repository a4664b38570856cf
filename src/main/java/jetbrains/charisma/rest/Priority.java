/*
 * Serializes a priority as an XML priority element whose name and numeric priority are both
 * attributes; the constructor stores both values unchanged.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "priority")
@XmlType(name = "Priority", propOrder = {"priority", "name"})
public class Priority {

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "priority")
  private int priority;

  // No-argument constructor for JAXB; name stays null and priority stays 0.
  public Priority() {

  }

  public Priority(final String name, final int priority) {
    this.name = evalName(name, priority);
    this.priority = evalPriority(name, priority);
  }

  public String getName() {
    return name;
  }

  public int getPriority() {
    return priority;
  }

  private String evalName(final String name, final int priority) {
    return name;
  }

  private int evalPriority(final String name, final int priority) {
    return priority;
  }
}
