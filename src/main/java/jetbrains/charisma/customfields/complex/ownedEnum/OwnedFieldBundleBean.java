/*
 * JAXB mapping for a bundle: its name as an attribute and one ownedField element per field. Built
 * from an entity, it lists the fields in the order the bundle's getSorted gives and converts each
 * through OwnedFieldBean. Unmarshalled from a PUT body, it supplies the name and field list from
 * which the resource creates a new bundle.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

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

@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleBean", propOrder = {
    "ownedField",
    "name"
})
public class OwnedFieldBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElements({
      @XmlElement(name = "ownedField")
  })
  private List<OwnedFieldBean> ownedField;

  public OwnedFieldBundleBean() {
  }

  // Copies the converted fields into a fresh ArrayList so the bean holds a concrete list for
  // serialisation.
  public OwnedFieldBundleBean(Entity bundle) {
    this.name = this.evalName(bundle);
    this.ownedField = ListSequence.fromListWithValues(new ArrayList<OwnedFieldBean>(), this.evalOwnedField(bundle));
  }

  public String getName() {
    return name;
  }

  public List<OwnedFieldBean> getOwnedField() {
    return ownedField;
  }

  private String evalName(Entity bundle) {
    return (String)PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<OwnedFieldBean> evalOwnedField(Entity bundle) {
    // Converts each entity from the bundle's sorted element sequence into an OwnedFieldBean,
    // keeping that order; a bundle with no fields yields an empty list.
    return ListSequence.fromListWithValues(new ArrayList<OwnedFieldBean>(), Sequence.fromIterable(((Iterable<Entity>) ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "OwnedFieldBundle")).getSorted(bundle))).select(new ISelector<Entity, OwnedFieldBean>() {
      public OwnedFieldBean select(Entity it) {
        return new OwnedFieldBean(it);
      }
    }));
  }
}
