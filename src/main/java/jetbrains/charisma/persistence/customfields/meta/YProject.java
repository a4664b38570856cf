/*
 * Holds a project's name and its custom fields for XML binding through JAXB field access. Each
 * addField call appends a nested Field, and the list is written as repeated "field" elements in
 * call order.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A project as the workflow editor sees it: its short name and its custom fields, each with the
 * type of its values and, for bundle fields, the bundle's name.
 */
@XmlType(name = "project")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class YProject {
  @XmlAttribute
  private String name;
  /**
   * Starts empty, so addField works after either constructor; getFields returns this same list,
   * not a copy.
   */
  @XmlElement(name = "field")
  private List<Field> fields = new ArrayList<Field>();

  public YProject() {
  }

  public YProject(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public List<Field> getFields() {
    return fields;
  }

  /**
   * Nothing checks for duplicates, so the same name added twice gives two field elements; a null
   * bundle is left out of the XML.
   */
  public void addField(String name, YTypeReference type, String bundle) {
    fields.add(new Field(name, type, bundle));
  }

  @XmlType(name = "projectField")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  public static class Field {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String bundle;
    @XmlElement
    private YTypeReference type;

    /**
     * JAXB uses this when reading field elements.
     */
    public Field() {
    }

    public Field(String name, YTypeReference type, String bundle) {
      this.name = name;
      this.type = type;
      this.bundle = bundle;
    }

    public String getName() {
      return name;
    }

    public String getBundle() {
      return bundle;
    }

    public YTypeReference getType() {
      return type;
    }
  }
}
