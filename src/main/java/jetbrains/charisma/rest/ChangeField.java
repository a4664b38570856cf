/*
 * JAXB bean for one changed field: a name attribute and repeated oldValue and newValue string
 * elements.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * One changed field of an issue change: the values before (oldValue) and after (newValue).
 */
@XmlRootElement(name = "field")
@XmlType(name = "ChangeField", propOrder = {"newValue", "oldValue", "name"})
public class ChangeField {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "oldValue")
  private List<String> oldValue;
  @XmlElement(name = "newValue")
  private List<String> newValue;

  // Required by JAXB; both lists stay null.
  public ChangeField() {
  }

  // Each side goes into its own new ArrayList; for oldValues ["Open"] and newValues null, the XML
  // has one oldValue element and no newValue element.
  public ChangeField(String name, Iterable<String> oldValues, Iterable<String> newValues) {
    this.name = name;
    // A side without values (null) gives no element.
    this.oldValue = ListSequence.fromListWithValues(new ArrayList<String>(), (oldValues == null ? new ArrayList<String>() : oldValues));
    this.newValue = ListSequence.fromListWithValues(new ArrayList<String>(), (newValues == null ? new ArrayList<String>() : newValues));
  }

  public String getName() {
    return this.name;
  }

  public List<String> getOldValue() {
    return this.oldValue;
  }

  public List<String> getNewValue() {
    return this.newValue;
  }
}
