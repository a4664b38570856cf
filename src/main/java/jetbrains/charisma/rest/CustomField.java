/*
 * Serialises one issue's value of one project custom field as a JAXB <field> element with name and
 * value attributes, both resolved when the bean is built.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue's value of one project custom field, in the old issue format:
 * <field name="Severity" value="Major"/>.
 */
@XmlRootElement(name = "field")
@XmlType(name = "CustomField", propOrder = {"value", "name"})
public class CustomField {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "value")
  private String value;

  // JAXB needs this constructor; it leaves both attributes null.
  public CustomField() {
  }

  public CustomField(Entity issue, Entity projectCustomField) {
    // The name comes from the field's shared prototype rather than the project field, while the
    // value is the text the project field presents for this issue.
    this.name = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectCustomField, "prototype"), "name", String.class, null);
    this.value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getValuePresentation(issue, projectCustomField);
  }

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }
}
