package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Full REST view of a custom field prototype, including its type and default parameters.
 * CustomFieldPrototypeRef uses the same root element name but carries only a name and a link.
 */
@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeBean", propOrder = {
    "defaultParam",
    "autoAttached",
    "visibleByDefault",
    "isPrivate",
    "type",
    "name"
})
public class CustomFieldPrototypeBean {

  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "isPrivate")
  private boolean isPrivate;
  @XmlAttribute(name = "visibleByDefault")
  private boolean visibleByDefault;
  @XmlAttribute(name = "autoAttached")
  private boolean autoAttached;
  // There is no wrapper, so each default appears as a repeated defaultParam element directly under
  // customFieldPrototype.
  @XmlElements(@XmlElement(name = "defaultParam"))
  private List<CustomFieldDefaultsBean> defaultParam;

  public CustomFieldPrototypeBean() {
  }

  public CustomFieldPrototypeBean(Entity prototype) {
    this.name = evalName(prototype);
    this.type = evalType(prototype);
    this.isPrivate = evalIsPrivate(prototype);
    this.visibleByDefault = evalVisibleByDefault(prototype);
    this.autoAttached = evalAutoAttached(prototype);
    this.defaultParam = ListSequence.fromListWithValues(new ArrayList<CustomFieldDefaultsBean>(), evalDefaultParam(prototype));
  }

  /**
   * Gets the value of the name property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the value of the type property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getType() {
    return type;
  }

  /**
   * Gets the value of the isPrivate property.
   * 
   */
  public boolean getIsPrivate() {
    return isPrivate;
  }

  /**
   * Gets the value of the visibleByDefault property.
   * 
   */
  public boolean getVisibleByDefault() {
    return visibleByDefault;
  }

  /**
   * Gets the value of the autoAttached property.
   * 
   */
  public boolean getAutoAttached() {
    return autoAttached;
  }

  /**
   * Gets the value of the defaultParam property.
   * 
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the defaultParam property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getDefaultParam().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link CustomFieldDefaultsBean }
   * 
   * 
   */
  public List<CustomFieldDefaultsBean> getDefaultParam() {
    return this.defaultParam;
  }

  private String evalName(Entity prototype) {
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  private String evalType(Entity prototype) {
    // The type name comes from the prototype's field type object, not from a stored string
    // property.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getName();
  }

  private boolean evalIsPrivate(Entity prototype) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isPrivate(prototype);
  }

  private boolean evalVisibleByDefault(Entity prototype) {
    // Reads the defaultVisibility property. It must be set, because the null default cannot be
    // unboxed into the boolean.
    return (Boolean) PrimitiveAssociationSemantics.get(prototype, "defaultVisibility", Boolean.class, null);
  }

  private boolean evalAutoAttached(Entity prototype) {
    // Unlike visibleByDefault, an unset autoAttached value falls back to false.
    return (Boolean) PrimitiveAssociationSemantics.get(prototype, "autoAttached", Boolean.class, false);
  }

  private List<CustomFieldDefaultsBean> evalDefaultParam(Entity prototype) {
    // The field type supplies the defaults for this particular prototype. Each map entry becomes
    // one bean, in the map's iteration order.
    Map<String, String> defaults = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getDefaults(prototype);
    return ListSequence.fromListWithValues(new ArrayList<CustomFieldDefaultsBean>(), MapSequence.fromMap(defaults).select(new ISelector<IMapping<String, String>, CustomFieldDefaultsBean>() {
      public CustomFieldDefaultsBean select(IMapping<String, String> it) {
        return new CustomFieldDefaultsBean(it);
      }
    }));
  }

}
