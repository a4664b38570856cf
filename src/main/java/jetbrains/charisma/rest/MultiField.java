/*
 * Serializes a named multi-valued field as an XML field element with a name attribute and one
 * value element per string; the constructor stores the name and values as given.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "field")
@XmlType(name = "MultiField", propOrder = {"value", "name"})
public class MultiField {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElement(name = "value")
  private List<String> value;

  // No-argument constructor for JAXB; name and value stay null.
  public MultiField() {

  }

  public MultiField(final String name, final Iterable<String> values) {
    this.name = evalName(name, values);
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), evalValue(name, values));
  }

  public String getName() {
    return name;
  }

  public Iterable<String> getValue() {
    return value;
  }

  private String evalName(final String name, final Iterable<String> values) {
    return name;
  }

  // Returns the input unchanged; the constructor puts it into the ArrayList stored in value.
  private Iterable<String> evalValue(final String name, final Iterable<String> values) {
    return values;
  }
}
