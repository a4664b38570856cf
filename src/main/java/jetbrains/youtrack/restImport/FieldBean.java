/*
 * Represents one issue field as a JAXB `field` element: a `name` attribute plus a list of string
 * `value` elements. The generic constructor turns any iterable into that string list. The entity
 * constructor reads a custom field's prototype, asks it for the field's values on the given issue,
 * renders each value as text and then delegates to the generic constructor.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
public class FieldBean {
  @XmlAttribute
  private String name;
  @XmlElements({@XmlElement(name = "value")})
  private List<String> value;

  /**
   * No-argument constructor so JAXB can create the bean when unmarshalling.
   */
  public FieldBean() {
  }

  public <T> FieldBean(String name, Iterable<T> value) {
    this.name = name;
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromIterable(value).select(new ISelector<T, String>() {
      @Override
      public String select(T it) {
        // Nulls become empty strings, so the list never holds null entries; for example, values
        // [3, null] give ["3", ""].
        return it == null ? "" : it.toString();
      }
    }));
  }

  public FieldBean(final Entity field, final Entity issue) {
    // The field's prototype supplies both the name and the values, and the prototype is looked up
    // again for every value it formats. The resulting strings then pass through the generic
    // constructor, which keeps them as they are and turns any null into "".
    this((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).select(new ISelector<Object, String>() {
      @Override
      public String select(Object it) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).createStringFromValue(it, AssociationSemantics.getToOne(field, "prototype"));
      }
    }));
  }

  public String getName() {
    return this.name;
  }

  public List<String> getValues() {
    return this.value;
  }
}
