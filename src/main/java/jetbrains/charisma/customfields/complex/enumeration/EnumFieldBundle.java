/*
 * Serialises one bundle as an enumeration element, with its name as an attribute and one value
 * element per EnumField. Built from an entity, it reads the name and the ordered children. Built
 * empty, it is the object JAXB fills from a PUT body, after which the resource reads getName and
 * getValue.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "enumeration")
@XmlType(name = "EnumFieldBundle", propOrder = {
    "value",
    "name"
})
public class EnumFieldBundle {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElements(@XmlElement(name = "value"))
  private List<EnumField> value;

  public EnumFieldBundle() {
  }

  public EnumFieldBundle(Entity bundle) {
    this.name = evalName(bundle);
    // evalValue already returns a fresh ArrayList, and it is copied once more into the list held
    // here.
    this.value = ListSequence.fromListWithValues(new ArrayList<EnumField>(), this.evalValue(bundle));
  }

  public String getName() {
    return name;
  }

  public List<EnumField> getValue() {
    return value;
  }

  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<EnumField> evalValue(Entity bundle) {
    // The order comes from getSorted on the bundle's EnumFieldsBundleImpl persistent class
    // instance, and each child entity is wrapped as an EnumField in that order.
    return ListSequence.fromListWithValues(new ArrayList<EnumField>(), Sequence.fromIterable((Iterable<Entity>) ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getSorted(bundle)).select(new ISelector<Entity, EnumField>() {
      public EnumField select(Entity field) {
        return new EnumField(field);
      }
    }));
  }
}
