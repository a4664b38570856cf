/*
 * Turns a project's custom field entity into the XML form that the admin REST resources return.
 * The field's name and type come from the prototype it is linked to. The empty text and the extra
 * settings come from the project field itself. Each extra setting becomes a nested param element.
 * The no-argument constructors let JAXB create instances, and the entity constructor reads
 * everything once, so an object never changes after it is built.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A custom field of a project: name, type, the text shown for no value, and the field's other
 * settings (e.g. its bundle) as <param name=".." value=".."/>, the same the PUT and POST
 * query parameters set.
 */
@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomField", propOrder = {"param", "emptyText", "type", "name"})
public class ProjectCustomField {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "emptyText")
  private String emptyText;
  @XmlElement(name = "param")
  private List<Param> param;

  public ProjectCustomField() {
  }

  // Reads the prototype first, because the name and the type live there and not on the project
  // field.
  public ProjectCustomField(Entity field) {
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    this.name = (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    // The type is the name of the type object that the prototype's persistent class reports for
    // this prototype.
    this.type = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getName();
    this.emptyText = (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
    this.param = new ArrayList<Param>();
    // A null map leaves the list empty, so the XML then has no param elements. Otherwise each map
    // entry becomes one param, in the map's iteration order. For example, {bundle=B} gives one
    // param with the name bundle and the value B.
    Map<String, String> parameters = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getAdditionalParameters(field);
    if (parameters != null) {
      for (Map.Entry<String, String> e : parameters.entrySet()) {
        this.param.add(new Param(e.getKey(), e.getValue()));
      }
    }
  }

  public String getName() {
    return this.name;
  }

  public String getType() {
    return this.type;
  }

  public String getEmptyText() {
    return this.emptyText;
  }

  public List<Param> getParam() {
    return this.param;
  }

  // A single name and value pair, written as the two attributes of one param element.
  @XmlType(name = "ProjectCustomFieldParam", propOrder = {"value", "name"})
  public static class Param {
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "value")
    private String value;

    public Param() {
    }

    public Param(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return this.name;
    }

    public String getValue() {
      return this.value;
    }
  }
}
